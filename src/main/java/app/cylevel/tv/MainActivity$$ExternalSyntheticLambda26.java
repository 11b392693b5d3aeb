package app.cylevel.tv;

import java.util.List;
import java.util.function.Consumer;

/**
 * Consumer holding an activity and one entry. It passes both, plus each accepted List, to a static
 * MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda26 implements java.util.function.Consumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ PlaylistParser.Entry f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda26(MainActivity mainActivity, PlaylistParser.Entry entry) {
        this.f$0 = mainActivity;
        this.f$1 = entry;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity.$r8$lambda$GvKLxIBdfJBHVAk_wteCkD2X4hs(this.f$0, this.f$1, (List) obj);
    }
}
