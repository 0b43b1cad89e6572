package it.nbf.evoapplibrary;

/**
 * Classe che definisce le costanti della libreria
 */

// Definizione della classi statiche che verranno utilizzate nel progetto
public final class Constants {
    /**
     * Static holder for shared defaults, used as Constants.Defaults without an instance.
     */
    public static final class Defaults {
        public static final Integer defaultValue = 1;
    }
}
