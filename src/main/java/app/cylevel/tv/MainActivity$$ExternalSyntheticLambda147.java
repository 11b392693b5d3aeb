package app.cylevel.tv;

import java.util.function.Consumer;

/**
 * Consumer bound to one activity. It hands each accepted PlaylistParser.Entry, with the activity,
 * to a static MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda147 implements java.util.function.Consumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda147(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity.$r8$lambda$xPNiSPFkcjVi0c08bLXI_XW66o4(this.f$0, (PlaylistParser.Entry) obj);
    }
}
