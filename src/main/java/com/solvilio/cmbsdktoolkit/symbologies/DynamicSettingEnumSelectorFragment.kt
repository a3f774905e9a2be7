/*
 * Shows one enumeration setting as a single-choice list and hands the picked value back through
 * the parent fragment manager's result API. Whoever listens for that request key on the parent
 * manager receives the chosen value. The screen must be built through newInstance so that the
 * setting is present.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationDmcc
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * Lists the labels of an enumeration setting with the current one marked. A pick is sent as the
 * fragment result "requestEnumSelection" with the Int "selectedEnum" to the fragment that added
 * this one, then this screen leaves.
 */
class DynamicSettingEnumSelectorFragment : BaseFragment<Any>() {

    /**
     * Set only by newInstance. A fragment the system recreates has none and shows nothing; it
     * leaves with the settings screen above it.
     */
    private lateinit var setting: DynamicSetting.Item

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A recreated instance has lost its setting, and returning null leaves it without a view
        // instead of reading the uninitialised lateinit.
        if (!::setting.isInitialized) return null
        // The item must hold an EnumerationDmcc, because any other command makes this cast throw.
        val command = setting.command as EnumerationDmcc
        val params = command.enumerationParamsRange
        val background = TypedValue()
        // Passing true makes resolveAttribute follow references, so data ends up holding the
        // colour value itself.
        inflater.context.theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        return ListView(inflater.context).apply {
            // Opaque, so the settings list this screen is added over stays hidden.
            setBackgroundColor(background.data)
            choiceMode = ListView.CHOICE_MODE_SINGLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, params)
            // If the current value is not among the labels, indexOf gives -1.
            setItemChecked(params.indexOf(command.getSelectedEnumeration()), true)
            setOnItemClickListener { _, _, position, _ ->
                parentFragmentManager.setFragmentResult(
                    "requestEnumSelection",
                    Bundle().apply { putInt("selectedEnum", params[position].value) }
                )
                // The screen leaves only after the result is set, so the pick is not lost when it
                // closes.
                onBackPressed()
            }
        }
    }

    companion object {
        // The class name is used as the fragment tag
        @JvmField
        val TAG = DynamicSettingEnumSelectorFragment::class.java.canonicalName ?: DynamicSettingEnumSelectorFragment::class.java.simpleName

        /**
         * The setting goes into a field rather than the arguments, which is why an instance the
         * system recreates comes back empty.
         */
        @JvmStatic
        fun newInstance(setting: DynamicSetting.Item): DynamicSettingEnumSelectorFragment =
            DynamicSettingEnumSelectorFragment().also {
                it.setting = setting
            }
    }
}
