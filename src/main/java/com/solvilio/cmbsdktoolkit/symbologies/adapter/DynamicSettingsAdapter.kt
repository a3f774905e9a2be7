package com.solvilio.cmbsdktoolkit.symbologies.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.RangeDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.RangePayload
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSubsettings
import com.solvilio.cmbsdktoolkit.util.CMBTKCommonUtils
import com.solvilio.cmbsdktoolkit.util.CustomTextInputLayout

/**
 * A [RecyclerView.Adapter] that can show multiple types of rows, based on [DynamicSetting] values.
 * See "onCreateViewHolder" and "getItemViewType" to understand how to add more types of rows.
 *
 * @param adapterData the list of dynamic settings to show
 * @param dynamicSettingsAdapterListener a listener for setting changes and row actions.
 */
class DynamicSettingsAdapter(
    adapterData: List<DynamicSetting>,
    dynamicSettingsAdapterListener: DynamicSettingsAdapterListener): RecyclerView.Adapter<ViewHolder>() {

    private val settings = adapterData
    private val listener = dynamicSettingsAdapterListener

    /**
     * A listener called for setting changes and row actions.
     */
    interface DynamicSettingsAdapterListener {

        /** Called when a setting changes its value. */
        fun settingValueChanged(setting: DynamicSetting.Item, position: Int, newPayload:DmccPayload)

        /** Called when an enumeration row is clicked. */
        fun enumSettingPressed(setting: DynamicSetting.Item, position: Int)

        /** Called when the "Subsettings" button of an enabled setting is pressed. */
        fun showSubsettingsPressed(forSetting: DynamicSetting.Item)

        /**
         * Used when the user tries to disable the last enabled code.
         */
        fun showErrorMessage(@StringRes title: Int, @StringRes message: Int)
    }

    /**
     * ViewHolder for a section header. Sections are "containers" for rows. All headers this
     * adapter uses are mapped directly to [DynamicSetting.Header]
     *
     * @property headerText The text in the row
     */
    private class HeaderViewHolder(itemView: View): ViewHolder(itemView) {
        val headerText: TextView = itemView.findViewById(R.id.txtHeader)
    }

    private abstract class SettingViewHolder constructor(itemView: View) : ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.txtSettingName)
    }

    private class ToggleViewHolder constructor(itemView: View) : SettingViewHolder(itemView) {
        val switchView: SwitchCompat = itemView.findViewById(R.id.settingSwitch)
        val subsettingsButton: ImageButton = itemView.findViewById(R.id.btnSubsettings)
    }

    private class EnumViewHolder constructor(itemView: View) : SettingViewHolder(itemView) {
        val descriptionText: TextView = itemView.findViewById(R.id.txtSettingDescription)
    }

    /**
     * ViewHolder for numeric [DynamicSetting.Item] rows.
     *
     * @property valueInput The text input for this numeric setting. It's a [CustomTextInputLayout]
     * because the entered value is checked against an allowed range.
     */
    private class NumericViewHolder constructor(itemView: View) : SettingViewHolder(itemView) {
        val valueInput: CustomTextInputLayout = itemView.findViewById(R.id.edtSettingValue)
    }

    /**
     * ViewHolder for range [DynamicSetting.Item] rows.
     *
     * @property switchView The switch that enables or disables the range.
     * @property minInput The text input for the range's minimum value.
     * @property maxInput The text input for the range's maximum value.
     */
    private class RangeViewHolder constructor(itemView: View) : SettingViewHolder(itemView) {
        val switchView: SwitchCompat = itemView.findViewById(R.id.settingSwitch)
        val minInput: CustomTextInputLayout = itemView.findViewById(R.id.edtMinValue)
        val maxInput: CustomTextInputLayout = itemView.findViewById(R.id.edtMaxValue)
    }

    override fun getItemCount(): Int = settings.size

    /**
     * Returns the view type of the setting at [position].
     */
    override fun getItemViewType(position: Int): Int {
        // The type picks the row layout in onCreateViewHolder. Headers need a type outside 1..4,
        // and items need the type that matches their command class, or the casts in
        // onBindViewHolder fail.
        return settings[position].type
    }

    /**
     * Called when this adapter has a new row to be added. The layout inflated depends on the row's
     * view type, obtained from [getItemViewType].
     */
    @SuppressWarnings("PrivateResource")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 1 = toggle, 2 = enumeration, 3 = numeric, 4 = range, anything else is a header
        return when(viewType) {
            DynamicSetting.ITEM_TOGGLE ->
                ToggleViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cmbtk_item_row_toggle, parent, false))
            DynamicSetting.ITEM_ENUM ->
                EnumViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cmbtk_item_row_enum, parent, false))
            DynamicSetting.ITEM_NUMERIC ->
                NumericViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cmbtk_item_row_numeric, parent, false))
            DynamicSetting.ITEM_RANGE ->
                RangeViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cmbtk_item_row_range, parent, false))
            else -> HeaderViewHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.cmbtk_item_row_header, parent, false))
        }
    }

    /**
     * Binds the proper data to the proper list item View
     *
     * @see bindToggle
     * @see bindEnum
     * @see bindNumeric
     * @see bindRange
     */
    @SuppressWarnings("CyclomaticComplexMethod")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val setting = settings[position]) {
            is DynamicSetting.Header -> {
                // This throws if a Header was given a type of 1..4.
                val headerViewHolder = holder as HeaderViewHolder
                headerViewHolder.headerText.setText(setting.title)
            }
            is DynamicSetting.Item -> {
                // This throws if an Item has a type outside 1..4 and so got a HeaderViewHolder.
                val settingViewHolder = holder as SettingViewHolder
                settingViewHolder.nameText.setText(setting.name)

                // SettingViewHolder is abstract, and these four subclasses are the only ones
                // created.
                when(holder) {
                    is ToggleViewHolder -> bindToggle(holder, setting, position)
                    is EnumViewHolder -> bindEnum(holder, setting, position)
                    is NumericViewHolder -> bindNumeric(holder, setting, position)
                    is RangeViewHolder -> bindRange(holder, setting, position)
                }
            }
        }
    }

    /**
     * Binds data to the views for a toggle [DynamicSetting.Item]
     */
    @SuppressWarnings("PrivateResource")
    private fun bindToggle(holder: ToggleViewHolder, setting: DynamicSetting.Item, itemPosition: Int) {
        // A toggle row requires a TogglePayload; any other payload throws here.
        val isEnabled = (setting.command.payload as TogglePayload).isEnabled

        // The subsettings button is only shown for enabled toggles that have subsettings
        if (!isEnabled || setting.showSubsettings != true) {
            // Visibility is set in both branches because holders are reused across rows.
            holder.subsettingsButton.visibility = View.GONE
        } else {
            holder.subsettingsButton.visibility = View.VISIBLE
            holder.subsettingsButton.setOnClickListener { showSubsettings(setting) }
        }

        // A toggle may or may not be read only, so, check if it is.
        val switchView = holder.switchView
        // Setting the state here may fire the listener left from an earlier binding of this
        // recycled holder. The isPressed check in onToggleChanged keeps that from being reported.
        switchView.isChecked = isEnabled
        // A read-only toggle is disabled and gets no new change listener.
        switchView.isEnabled = !setting.command.readOnly

        if (switchView.isEnabled) {
            switchView.setOnCheckedChangeListener { button, isChecked ->
                onToggleChanged(
                    setting,
                    itemPosition,
                    button,
                    isChecked
                )
            }
        }
    }

    /**
     * Binds data to the views for an enumeration [DynamicSetting.Item]
     *
     * The user can only click the entire row to choose another value; the selected
     * enumeration is displayed as the row's description.
     */
    private fun bindEnum(holder: EnumViewHolder, setting: DynamicSetting.Item, itemPosition: Int) {
        // A null selected enumeration shows an empty description.
        holder.descriptionText.text =
            (setting.command as EnumerationDmcc)
                .getSelectedEnumeration()
                ?.toString()

        // itemPosition is the position at bind time.
        holder.itemView.setOnClickListener { onEnumClicked(setting, itemPosition) }
    }

    /**
     * Binds data to the views for a numeric [DynamicSetting.Item]
     */
    private fun bindNumeric(holder: NumericViewHolder, setting: DynamicSetting.Item, itemPosition: Int) {
        // A numeric row requires a NumericDmcc with a NumericPayload; otherwise these casts throw.
        val dmccCommand = setting.command as NumericDmcc
        val payload = dmccCommand.payload as NumericPayload

        holder.valueInput.text = payload.GetPayloadValue()
        holder.valueInput.range = IntRange(dmccCommand.minimum, dmccCommand.maximum)
        holder.valueInput.setHelperText(
            holder.itemView
                .resources
                .getString(
                    R.string.cmbtk_setting_range_label,
                    holder.valueInput.range!!.first,
                    holder.valueInput.range!!.last))

        holder.valueInput.onFocusChange { editView, hasFocus ->
            if (hasFocus) {
                return@onFocusChange
            }

            // The keyboard is hidden on every focus loss, even when the value is unchanged.
            CMBTKCommonUtils.hideKeyboard(editView)

            // An unchanged value sends nothing and shows no warning.
            if (payload.payloadValue == holder.valueInput.enteredValue) {
                return@onFocusChange
            }

            if (holder.valueInput.isEnteredValueInsideRange(R.string.cmbtk_setting_range_warning)) {
                listener.settingValueChanged(setting, itemPosition, NumericPayload(holder.valueInput.enteredValue!!))
            } else {
                // Out-of-range input is replaced by the stored value and nothing is sent.
                holder.valueInput.text = payload.GetPayloadValue()
            }
        }
    }

    /**
     * Binds data to the views for a range [DynamicSetting.Item]
     */
    private fun bindRange(holder: RangeViewHolder, setting: DynamicSetting.Item, itemPosition: Int) {
        val dmccCommand = setting.command as RangeDmcc
        val payload = dmccCommand.payload as RangePayload

        val switchView = holder.switchView
        // Setting the state here may fire the listener left from an earlier binding of this
        // recycled holder. The isPressed check in onRangeSwitchChanged keeps that from being
        // reported.
        switchView.isChecked = payload.isEnabled
        switchView.setOnCheckedChangeListener { button, isChecked ->
            onRangeSwitchChanged(
                switchView,
                holder,
                setting,
                itemPosition,
                button,
                isChecked
            )
        }

        holder.minInput.text = payload.minimum.toString()
        // The minimum may not exceed the current maximum.
        holder.minInput.range = IntRange(dmccCommand.minimum, dmccCommand.maximum.coerceAtMost(payload.maximum))
        holder.minInput.setHelperText(
            holder.itemView
                .resources
                .getString(
                    R.string.cmbtk_setting_range_label,
                    holder.minInput.range!!.first,
                    holder.minInput.range!!.last))

        holder.minInput.setSelection()
        // Both inputs are editable only while the range is enabled.
        holder.minInput.setEnabled(payload.isEnabled)
        holder.minInput.onFocusChange { editView, hasFocus ->
            if (hasFocus) {
                return@onFocusChange
            }

            // The keyboard stays open when focus moves straight to the other range field.
            if (!holder.maxInput.hasFocus()) {
                CMBTKCommonUtils.hideKeyboard(editView)
            }

            // This compares against the payload captured at bind time.
            if (payload.minimum == holder.minInput.enteredValue) {
                return@onFocusChange
            }

            // An edit to either field sends both values and the switch state as one RangePayload.
            // If either field is out of range, nothing is sent and this field reverts to its
            // stored value.
            if (!rangeDynamicSettingValueChanged(switchView, holder.minInput, holder.maxInput, setting, itemPosition)) {
                holder.minInput.text = payload.minimum.toString()
            }
        }

        holder.maxInput.text = payload.maximum.toString()
        // The maximum's lower bound is the higher of the current payload minimum and the command
        // minimum. For example, with a payload minimum of 10 and a command range of 0..100, the
        // maximum may be 10..100. Both bounds come from the payload at bind time and change only
        // on rebind.
        holder.maxInput.range = IntRange(payload.minimum.coerceAtLeast(dmccCommand.minimum), dmccCommand.maximum)
        holder.maxInput.setHelperText(
            holder.itemView
                .resources
                .getString(
                    R.string.cmbtk_setting_range_label,
                    holder.maxInput.range!!.first,
                    holder.maxInput.range!!.last))

        holder.maxInput.setSelection()
        holder.maxInput.setEnabled(payload.isEnabled)
        holder.maxInput.onFocusChange { editView, hasFocus ->
            if (hasFocus) {
                return@onFocusChange
            }

            if (!holder.minInput.hasFocus()) {
                CMBTKCommonUtils.hideKeyboard(editView)
            }

            if (payload.maximum == holder.maxInput.enteredValue) {
                return@onFocusChange
            }

            if (!rangeDynamicSettingValueChanged(switchView, holder.minInput, holder.maxInput, setting, itemPosition)) {
                holder.maxInput.text = payload.maximum.toString()
            }
        }
    }

    /**
     * A callback for when [ToggleViewHolder.switchView] is checked or unchecked by the user.
     *
     * A setting of the "ENABLED CODES" group can only be disabled while another code
     * of that group stays enabled.
     */
    private fun onToggleChanged(setting: DynamicSetting.Item, itemPosition: Int, buttonView: CompoundButton, isChecked: Boolean) {
        // Only presses by the user are reported. Checked state set from code, such as during
        // binding, arrives with isPressed false and is ignored.
        if (buttonView.isPressed) {
            // A setting leaves the "ENABLED CODES" group only if the group name matches this
            // string exactly. Disabling is refused when no other code in that group is enabled.
            if (DynamicSubsettings.SUBTYPES_KEY == setting.settingsGroup && !isChecked && !enabledCodePresent(setting)) {
                // cannot disable all symbologies
                listener.showErrorMessage(
                    R.string.cmbtk_error_dialog_title,
                    R.string.cmbtk_settings_enabled_codes_warning)
                // The refused change is undone on screen; the listener is not told about it.
                buttonView.isChecked = true
            } else {
                listener.settingValueChanged(setting, itemPosition, TogglePayload(isChecked))
            }
        }
    }

    // Is there a symbology enabled that is different from the current symbology
    private fun enabledCodePresent (currentSymbology: DynamicSetting.Item) : Boolean{
        // Other items in "ENABLED CODES" count as enabled only when their payload is a
        // TogglePayload with isEnabled set. The current item is excluded by equals, not by
        // identity.
        return settings
            .filterIsInstance<DynamicSetting.Item>()
            .any {
                it.settingsGroup == DynamicSubsettings.SUBTYPES_KEY
                        && it != currentSymbology
                        && (it.command.payload as? TogglePayload)?.isEnabled ?: false
            }
    }

    private fun onEnumClicked(setting: DynamicSetting.Item, itemPosition: Int) =
        listener.enumSettingPressed(setting, itemPosition)

    /**
     * Called when a range [DynamicSetting.Item] had its switch value changed by the user.
     *
     * If the entered values are not valid, the switch is set back to its previous state.
     * @see rangeDynamicSettingValueChanged
     */
    private fun onRangeSwitchChanged(switchView : SwitchCompat,
        holder: RangeViewHolder,
        setting: DynamicSetting.Item,
        itemPosition: Int,
        buttonView: CompoundButton,
        isChecked: Boolean) {
        if (buttonView.isPressed) {
            if (!rangeDynamicSettingValueChanged(switchView, holder.minInput, holder.maxInput, setting, itemPosition)) {
                // Invalid range values put the switch back to its state before the press.
                buttonView.isChecked = !isChecked
            }
        }
    }

    private fun rangeDynamicSettingValueChanged(switchView : SwitchCompat,
        minInput:CustomTextInputLayout,
        maxInput:CustomTextInputLayout,
        setting: DynamicSetting.Item,
        itemPosition: Int) : Boolean {

        return if (minInput.isEnteredValueInsideRange(R.string.cmbtk_setting_min_max_range_warning)
            && maxInput.isEnteredValueInsideRange(R.string.cmbtk_setting_min_max_range_warning)) {

            // The inputs follow the switch only after both values pass their range checks. On
            // failure they keep their previous enabled state.
            minInput.setEnabled(switchView.isChecked)
            maxInput.setEnabled(switchView.isChecked)

            listener.settingValueChanged(
                setting,
                itemPosition,
                RangePayload(switchView.isChecked, minInput.enteredValue!!, maxInput.enteredValue!!))

            true
        } else {
            false
        }
    }

    /**
     * Calls the listener's [DynamicSettingsAdapterListener.showSubsettingsPressed] function, passing
     * the parent setting ("Toggle" in this case)
     */
    private fun showSubsettings(parentSetting: DynamicSetting.Item) =
        listener.showSubsettingsPressed(parentSetting)
}
