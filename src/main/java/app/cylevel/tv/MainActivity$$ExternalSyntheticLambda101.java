package app.cylevel.tv;

import java.util.function.Consumer;

/**
 * Consumer bound to one activity. It hands each accepted String, with the activity, to a static
 * MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda101 implements java.util.function.Consumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda101(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity.$r8$lambda$6rrS_sjpAtq4LiizbWJdAAJx0Rg(this.f$0, (String) obj);
    }
}
