/*
 * Holds the current branding theme and pushes it to registered observers: a non-null theme is
 * applied with brand(theme, false), while null makes them unbrand.
 */
package nl.quanobex.telesto.planonpa.models;

import java.util.ArrayList;
import java.util.List;

import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;

public class Branding {
    private final List<IBrandable> observers = new ArrayList<>();

    private BrandingTheme theme;

    private void notifyObserver(final IBrandable observer) {
        if (theme != null) {
            observer.brand(theme, false);
        } else {
            observer.unbrand();
        }
    }

    private void notifyObservers() {
        for (final IBrandable observer : observers) {
            notifyObserver(observer);
        }
    }

    public BrandingTheme getTheme() {
        return theme;
    }

    /**
     * A new observer receives the current theme at once; registering it again is ignored.
     */
    public void registerObserver(final IBrandable observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
            notifyObserver(observer);
        }
    }

    /**
     * Every observer is notified even when the theme is unchanged; passing null unbrands them all.
     */
    public void setTheme(final BrandingTheme theme) {
        XLog.debug("Theme is not null? " + (theme != null));
        this.theme = theme;

        notifyObservers();
    }

    public void unregisterObserver(final IBrandable observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }
}
