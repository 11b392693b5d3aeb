package app.cylevel.tv;

import java.util.function.Consumer;

/**
 * Consumer holding an activity and a Runnable. It passes both, plus each accepted String, to a
 * static MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda153 implements java.util.function.Consumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Runnable f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda153(MainActivity mainActivity, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = runnable;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity.$r8$lambda$jY89YikxezSAyTirdQfrpKgqWbo(this.f$0, this.f$1, (String) obj);
    }
}
