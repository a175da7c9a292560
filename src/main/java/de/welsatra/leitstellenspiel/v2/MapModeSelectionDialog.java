/*
 * Shows a list dialog of map point modes and passes the chosen MapPointSelectMode to a listener.
 * Building and POI always appear. Alliance mission and alliance event are appended only when
 * requested, so list positions map straight to modes in the switch.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;

public class MapModeSelectionDialog {

    public interface OnModeSelectedListener {
        void onModeSelected(MapPointSelectMode mode);
    }

    public static void show(
            Context context,
            boolean includeAllianceModes,
            OnModeSelectedListener listener
    ) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        arrayAdapter.add(context.getString(R.string.dialog_building));
        arrayAdapter.add(context.getString(R.string.dialog_poi));
        if (includeAllianceModes) {
            arrayAdapter.add(context.getString(R.string.dialog_alliance_mission));
            arrayAdapter.add(context.getString(R.string.dialog_alliance_event));
        }

        // Cancelling closes the dialog without calling the listener.
        alertDialog.setNegativeButton(R.string.dialog_cancel, (d, which) -> d.dismiss());
        // which is the tapped row's position; the switch order must match the add calls above.
        // Positions 2 and 3 exist only when alliance modes are included. With a null listener a
        // tap just closes the dialog.
        alertDialog.setAdapter(arrayAdapter, (dialog, which) -> {
            MapPointSelectMode mode = null;
            switch (which) {
                case 0:
                    mode = MapPointSelectMode.Building;
                    break;
                case 1:
                    mode = MapPointSelectMode.POI;
                    break;
                case 2:
                    mode = MapPointSelectMode.AllianceMission;
                    break;
                case 3:
                    mode = MapPointSelectMode.AllianceEvent;
                    break;
            }
            if (listener != null && mode != null) {
                listener.onModeSelected(mode);
            }
            dialog.dismiss();
        });
        alertDialog.show();
    }
}
