/*
 * Fills the floor-switch dialog's views and wires its two buttons. Confirm checks the radio button
 * of the given floor on the MapFragment. Both buttons go through close, which dismisses the dialog
 * and clears the fragment's showDialog flag.
 */
package com.calvonex.smart.kz.m.ui.fg

import android.view.View
import android.widget.TextView

import com.calvonex.smart.kz.m.R
import com.othershe.nicedialog.BaseNiceDialog
import com.othershe.nicedialog.ViewConvertListener
import com.othershe.nicedialog.ViewHolder

import kotlinx.android.synthetic.main.fragment_map.*

/**
 * Asks whether to show the floor (map_id) that the visitor is on; map_id 4 is rbFloor0's.
 */
class FloorConvertListener(private val fragment: MapFragment, private val floor: Int) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        // Example: floor 2 gives the name 2F, and floor 4 gives the outdoor string. The name is
        // then put into the floor_tip text.
        val name = if (floor == 4) fragment.getString(R.string.outdoor) else floor.toString() + "F"
        holder.getView<TextView>(R.id.tvFloorTip).text = fragment.getString(R.string.floor_tip, name)
        holder.getView<View>(R.id.btConfirm).setOnClickListener {
            // Checking the floor's button switches the map, as a tap does (RadioGroup.check would
            // also report the unchecked button).
            when (floor) {
                // Any value other than 1, 2 or 3 falls through to rbFloor0, not just 4.
                1 -> fragment.rbFloor1
                2 -> fragment.rbFloor2
                3 -> fragment.rbFloor3
                else -> fragment.rbFloor0
            }.isChecked = true
            close(dialog)
        }
        holder.getView<View>(R.id.btCancel).setOnClickListener { close(dialog) }
    }

    private fun close(dialog: BaseNiceDialog) {
        dialog.dismiss()
        // Cleared on confirm and cancel alike, so the flag never outlives the dialog.
        fragment.showDialog = false
    }
}
