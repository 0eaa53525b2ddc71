package androidx.navigation.common;

public final class R {
    private R() {}

    public static final class attr {
        public static int action = 2130903051;
        public static int argType = 2130903106;
        public static int destination = 2130903335;
        public static int enterAnim = 2130903388;
        public static int exitAnim = 2130903398;
        public static int launchSingleTop = 2130903548;
        public static int mimeType = 2130903678;
        public static int nullable = 2130903712;
        public static int popEnterAnim = 2130903755;
        public static int popExitAnim = 2130903756;
        public static int popUpTo = 2130903757;
        public static int popUpToInclusive = 2130903758;
        public static int popUpToSaveState = 2130903759;
        public static int restoreState = 2130903800;
        public static int route = 2130903806;
        public static int startDestination = 2130903867;
        public static int uri = 2130904030;
        private attr() {}
    }

    public static final class styleable {
        public static int[] NavAction = null;
        public static int NavAction_android_id = 0;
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
        public static int[] NavArgument = null;
        public static int NavArgument_android_defaultValue = 1;
        public static int NavArgument_android_name = 0;
        public static int NavArgument_argType = 2;
        public static int NavArgument_nullable = 3;
        public static int[] NavDeepLink = null;
        public static int NavDeepLink_action = 1;
        public static int NavDeepLink_android_autoVerify = 0;
        public static int NavDeepLink_mimeType = 2;
        public static int NavDeepLink_uri = 3;
        public static int[] NavGraphNavigator = null;
        public static int NavGraphNavigator_startDestination = 0;
        public static int[] Navigator = null;
        public static int Navigator_android_id = 1;
        public static int Navigator_android_label = 0;
        public static int Navigator_route = 2;
        private styleable() {}

        static {
            final int[] array = new int[11];
            array[0] = 16842960;
            array[1] = 2130903335;
            array[2] = 2130903388;
            array[3] = 2130903398;
            array[4] = 2130903548;
            array[5] = 2130903755;
            array[6] = 2130903756;
            array[7] = 2130903757;
            array[8] = 2130903758;
            array[9] = 2130903759;
            array[10] = 2130903800;
            NavAction = array;

            final int[] array2 = new int[4];
            array2[0] = 16842755;
            array2[1] = 16843245;
            array2[2] = 2130903106;
            array2[3] = 2130903712;
            NavArgument = array2;

            final int[] array3 = new int[4];
            array3[0] = 16844014;
            array3[1] = 2130903051;
            array3[2] = 2130903678;
            array3[3] = 2130904030;
            NavDeepLink = array3;

            final int[] array4 = new int[1];
            array4[0] = 2130903867;
            NavGraphNavigator = array4;

            final int[] array5 = new int[3];
            array5[0] = 16842753;
            array5[1] = 16842960;
            array5[2] = 2130903806;
            Navigator = array5;
        }
    }
}
