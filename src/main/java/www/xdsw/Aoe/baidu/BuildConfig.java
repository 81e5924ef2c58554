package www.xdsw.Aoe.baidu;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
