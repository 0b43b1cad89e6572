/*
 * SlideMenu calls openSection only from a row tap, after hiding itself. It passes the entry's
 * public fields exactly as stored, so any string argument may be null.
 */
package it.nbf.evoslidemenu.menu;

/**
 * Receives a tap on a slide menu entry: the entry's position, code, section code and title, icon
 * address, title and parameters 01 to 06, then the code of the section on screen.
 */
public interface ScreenNavigator {
    void openSection(int position, String code, String sectionCode, String sectionTitle, String iconUrl, String title, String param01, String param02,
                     String param03, String param04, String param05, String param06, String currentCode);
}
