/*
 * Keeps an ordered list of agenda views and tells every registered change listener about each
 * addition, removal or clear, so listeners can mirror the list. Subclasses decide how a
 * reservation becomes views and what to do after a view is laid out, and reach the context through
 * getContext.
 */
package nl.quanobex.telesto.planonpa.models;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nl.quanobex.telesto.webservice.api.model.Reservation;

public abstract class AgendaAdapter {
    private final List<View> viewList;

    private final List<IAgendaViewChangeListener> listeners;
    private final Context context;

    /**
     * Both lists start empty, so no listener hears about anything until it is registered.
     */
    public AgendaAdapter(final Context context) {
        this.context = context;

        viewList = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    public abstract void addReservation(Reservation reservation);

    /**
     * The view is appended without a duplicate check, so the same view can be listed twice;
     * listeners are told in registration order.
     */
    public void addView(final View view) {
        viewList.add(view);
        for (final IAgendaViewChangeListener listener : listeners) {
            listener.onAddView(view);
        }
    }

    /**
     * Listeners get one onRemoveAllViews call instead of one onRemoveView per view.
     */
    public void clear() {
        viewList.clear();
        for (final IAgendaViewChangeListener listener : listeners) {
            listener.onRemoveAllViews();
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list, unlike removeView(int).
     */
    public View getViewAt(final int index) {
        return viewList.get(index);
    }

    public int getViewCount() {
        return viewList.size();
    }

    /**
     * Returns the live internal list, so changes made through it reach no listener.
     */
    public List<View> getViews() {
        return viewList;
    }

    public abstract void onAfterLayoutView(
            final View view, final Reservation reservation, final Rect padding);

    /**
     * A listener already present is ignored, so it is never notified twice for one change.
     */
    public void registerViewChangeListener(final IAgendaViewChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * An out-of-range index is ignored silently: with 3 views, index 3 removes nothing and calls
     * no listener.
     */
    public void removeView(final int index) {
        if (index >= 0 && index < viewList.size()) {
            final View view = viewList.remove(index);

            for (final IAgendaViewChangeListener listener : listeners) {
                listener.onRemoveView(view);
            }
        }
    }

    /**
     * Only the first matching entry is removed, and listeners hear of it only if the view was
     * present.
     */
    public void removeView(final View view) {
        if (viewList.contains(view)) {
            viewList.remove(view);
            for (final IAgendaViewChangeListener listener : listeners) {
                listener.onRemoveView(view);
            }
        }
    }

    public void unregisterViewChangeListener(final IAgendaViewChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
