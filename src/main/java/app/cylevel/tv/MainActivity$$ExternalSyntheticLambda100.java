package app.cylevel.tv;

import java.util.function.Consumer;

/**
 * Consumer holding an activity and a string. It passes both, plus each accepted value, to a static
 * MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda100 implements java.util.function.Consumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda100(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Accepted values must be Strings, or the cast throws ClassCastException.
        MainActivity.$r8$lambda$qkRkcKFyPCTVJB2ZFYMHiTyZJNk(this.f$0, this.f$1, (String) obj);
    }
}
