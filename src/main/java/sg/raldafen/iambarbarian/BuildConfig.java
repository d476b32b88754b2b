package sg.raldafen.iambarbarian;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
