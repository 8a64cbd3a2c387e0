/*
 * Supplies a bitmap icon for a given string key.
 */
package nl.quanobex.telesto.planonpa.models;

import android.graphics.Bitmap;

public interface IActionReportListAdapter
{
    public Bitmap getIcon(String key);
}
