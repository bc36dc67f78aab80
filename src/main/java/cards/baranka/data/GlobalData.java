package cards.baranka.data;

import cards.baranka.presentation.utils.AppState;

/**
 * State shared by the screens for the running process.
 */
public class GlobalData {
    /**
     * The screen MainActivity shows when it is brought back; it clears the value after use.
     */
    public static AppState changeAppState;
    public static AppState lastAppState;
    public static boolean havePermissionLocation;
}
