/*
 * Base fragment for settings screens. It inflates a shared layout that holds a progress bar and a
 * recycler view. Once the view exists, it looks up both views and gives the list a linear layout
 * manager with matching dividers. Subclasses reach the two views through lateinit fields, which
 * can be used only after onViewCreated has run. Subclasses can also show toasts, one at a time.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R

abstract class DynamicSettingsBaseFragment<L> : BaseFragment<L>() {

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var progressBar: ProgressBar

    private var toast: Toast? = null

    protected fun showToast(message: String, duration: Int) {
        // Cancels the previous toast so that repeated messages replace each other instead of
        // queuing.
        toast?.cancel()

        // With no attached context no toast is shown, though the old one is still cancelled.
        context?.let {
            Toast.makeText(it, message, duration).apply {
                show()
                toast = this
            }
        }
    }

  override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cmbtk_fragment_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        // The divider orientation follows the layout manager, which is vertical by default.
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), layoutManager.orientation))
    }

}
