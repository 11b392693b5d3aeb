/*
 * Declares an empty final class with no members and no behavior.
 */
package app.cylevel.tv;

public final class CitySlideshow$$ExternalSyntheticBackport0 {
}
