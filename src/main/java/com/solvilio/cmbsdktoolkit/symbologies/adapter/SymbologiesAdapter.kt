/*
 * Shows a list of DynamicSetting entries in a RecyclerView, using a header layout for HEADER
 * entries and a toggle row for all other entries. The adapter only reads the list it is given.
 * Switch flips and subsettings taps go to the listener, which is responsible for applying them.
 * Before it passes on a switch-off, the adapter scans the list to make sure at least one toggle
 * stays enabled. If none would, it reports an error through the listener and turns the switch back
 * on.
 */
package com.solvilio.cmbsdktoolkit.symbologies.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

class SymbologiesAdapter(
    private val adapterData: ArrayList<DynamicSetting>,
    private val symbologiesAdapterListener: SymbologiesAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SymbologiesAdapterListener {

        fun switchSymbologyCheckChanged(symbology: DynamicSetting.Item, position: Int, isChecked: Boolean)
        fun symbologySubsettingsPressed(symbology: DynamicSetting.Item)
        fun showErrorMessage(@StringRes title: Int, @StringRes message: Int)
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val category: TextView = view.findViewById(R.id.txtHeader)
    }

    class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val symbologyName: TextView = view.findViewById(R.id.txtSettingName)
        val symbologySettings: ImageButton = view.findViewById(R.id.btnSubsettings)
        val symbologySwitch: SwitchCompat = view.findViewById(R.id.settingSwitch)
    }

    // Checks whether any other toggle setting is enabled; at least one symbology must always stay enabled
	private fun hasEnabledOtherThan(skipSettingWithCommand: DmCommand): Boolean {
		// Linear scan of the whole list. Entries are skipped by equals on DmCommand, so any entry
		// whose command equals the one being turned off is skipped too. For example, with [Header,
		// A on, B off] and A being turned off, B is off and the result is false.
		for (setting in adapterData) {
			if (setting is DynamicSetting.Item) {	// skip header type
				val cmd = setting.command

				if (cmd != skipSettingWithCommand) {
					val payload = cmd.payload
					if (payload is TogglePayload) {
						if (payload.isEnabled) {
							return true
						}
					}
				}
			}
		}
		// Also false for an empty list or a list that holds only headers.
		return false
	}

	/**
	 * Every type other than HEADER gets the toggle row layout, so items of any command type are
	 * bound as rows.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == DynamicSetting.HEADER){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cmbtk_item_row_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cmbtk_item_row_toggle, parent, false)
            RowViewHolder(view)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		when (val setting = adapterData[position]) {
			is DynamicSetting.Header -> {
				// The cast holds because getItemViewType reports this same entry's type to
				// onCreateViewHolder.
				val headerHolder = holder as HeaderViewHolder
				headerHolder.category.text = setting.title
			}

			is DynamicSetting.Item -> {
				val rowHolder = holder as RowViewHolder
				rowHolder.symbologyName.text = setting.name

				// Precondition: every Item in the list must carry a TogglePayload, otherwise this
				// cast throws.
				val isEnabled = (setting.command.payload as TogglePayload).isEnabled
				rowHolder.symbologySettings.apply {
					// A null showSubsettings counts as false, so the button shows only when the
					// payload is enabled and the flag is true.
					visibility = if (isEnabled && setting.showSubsettings ?: false) View.VISIBLE else View.GONE    // show only if symbology enabled
					setOnClickListener {
						symbologiesAdapterListener.symbologySubsettingsPressed(setting)
					}
				}

				rowHolder.symbologySwitch.apply {

					// This is set while a recycled view may still have an earlier listener
					// attached. Because the change is not pressed, the isPressed check below
					// ignores it.
					isChecked = isEnabled

					setOnCheckedChangeListener { buttonView, isChecked ->
                        if (buttonView.isPressed) {
                            // Turning a switch on always passes. Turning one off passes only if
                            // another toggle remains enabled. The position passed on is the one
                            // captured at bind time.
                            if (isChecked || hasEnabledOtherThan(setting.command)) {
                                symbologiesAdapterListener.switchSymbologyCheckChanged(setting, position, isChecked)
                            } else {
                                symbologiesAdapterListener.showErrorMessage(
                                    R.string.cmbtk_error_dialog_title,
                                    R.string.cmbtk_settings_symbology_enabled_symbologies_warning
                                )
                                // Puts the switch back on so it matches the payload, which is
                                // still enabled.
                                buttonView.isChecked = true
                            }
						}
					}
				}
			}
		}
    }

    override fun getItemCount(): Int = adapterData.size

    /**
     * Returns the Int chosen when the DynamicSetting was constructed, which feeds viewType in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = adapterData[position].type
}
