/*
 * Callbacks for views being added to, removed from or cleared from an agenda container.
 */
package nl.quanobex.telesto.planonpa.models;

import android.view.View;

public interface IAgendaViewChangeListener
{
    void onAddView(View view);

    void onRemoveView(View view);

    void onRemoveAllViews();
}
