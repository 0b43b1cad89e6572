package it.nbf.evoslidemenu.menu;

/**
 * Receives a tap on a slide menu entry: the entry's position, code, type, key, action, title and
 * parameters 01 to 06, then the code of the section on screen.
 */
public interface ScreenNavigator {
    void openSection(int position, String code, String type, String key, String action, String title, String param01, String param02,
                     String param03, String param04, String param05, String param06, String currentCode);
}
