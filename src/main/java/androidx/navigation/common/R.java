package androidx.navigation.common;

public final class R {
  private R() {}

  public static final class attr {
    public static int action = 2130968576;
    public static int argType = 2130968638;
    public static int destination = 2130968945;
    public static int enterAnim = 2130969009;
    public static int exitAnim = 2130969022;
    public static int launchSingleTop = 2130969208;
    public static int mimeType = 2130969367;
    public static int nullable = 2130969430;
    public static int popEnterAnim = 2130969475;
    public static int popExitAnim = 2130969476;
    public static int popUpTo = 2130969477;
    public static int popUpToInclusive = 2130969478;
    public static int popUpToSaveState = 2130969479;
    public static int restoreState = 2130969517;
    public static int route = 2130969522;
    public static int startDestination = 2130969596;
    public static int uri = 2130969810;
    private attr() {}
  }
  public static final class styleable {
    public static int NavAction_android_id;
    public static int NavAction_destination = 1;
    public static int NavAction_enterAnim = 2;
    public static int NavAction_exitAnim = 3;
    public static int NavAction_launchSingleTop = 4;
    public static int NavAction_popEnterAnim = 5;
    public static int NavAction_popExitAnim = 6;
    public static int NavAction_popUpTo = 7;
    public static int NavAction_popUpToInclusive = 8;
    public static int NavAction_popUpToSaveState = 9;
    public static int NavAction_restoreState = 10;
    public static int NavArgument_android_defaultValue = 1;
    public static int NavArgument_android_name;
    public static int NavArgument_argType = 2;
    public static int NavArgument_nullable = 3;
    public static int NavDeepLink_action = 1;
    public static int NavDeepLink_android_autoVerify;
    public static int NavDeepLink_mimeType = 2;
    public static int NavDeepLink_uri = 3;
    public static int NavGraphNavigator_startDestination;
    public static int Navigator_android_id = 1;
    public static int Navigator_android_label;
    public static int Navigator_route = 2;
    public static int[] NavAction = {16842960, 2130968945, 2130969009, 2130969022, 2130969208, 2130969475,
            2130969476, 2130969477, 2130969478, 2130969479, 2130969517};
    public static int[] NavArgument = {16842755, 16843245, 2130968638, 2130969430};
    public static int[] NavDeepLink = {16844014, 2130968576, 2130969367, 2130969810};
    public static int[] NavGraphNavigator = {2130969596};
    public static int[] Navigator = {16842753, 16842960, 2130969522};
    private styleable() {}
  }
}
