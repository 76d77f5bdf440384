package tw.belrovo.AppBackupReinstall;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
