/*
 * Inflates a shared frame with a title bar and hands its parts to init, where subclasses build
 * their page. observe connects a view model's httpStatus to the three abstract hooks, one per
 * status kind.
 */
package com.galdalio.clash.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.galdalio.clash.R
import com.galdalio.clash.net.http.HttpStatus

/** A page under a title bar: init fills the container, and a view model's statuses come to the http hooks. */
abstract class BaseFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_base, container, false)
        // init runs before onCreateView returns, so the fragment's getView() is still null inside
        // it; use the passed views.
        init(view.findViewById(R.id.rl_title_bar), view.findViewById(R.id.iv_back), view.findViewById(R.id.tv_more),
            view.findViewById(R.id.tv_title), view.findViewById(R.id.fl_container))
        return view
    }

    abstract fun init(titleBarRl: RelativeLayout, backIv: ImageView, moreIv: TextView, titleTv: TextView, container: FrameLayout)

    fun observe(owner: LifecycleOwner, viewModel: AccelerateViewModel) {
        // The owner decides when delivery stops; a new observer first receives only the latest
        // status, not earlier ones.
        viewModel.httpStatus.observe(owner) {
            when (it) {
                is HttpStatus.Loading -> httpLoading(it)
                is HttpStatus.Success -> httpSuccess(it)
                is HttpStatus.Failure -> httpFailure(it)
            }
        }
    }

    abstract fun httpLoading(httpStatus: HttpStatus.Loading)

    abstract fun httpSuccess(httpStatus: HttpStatus.Success)

    abstract fun httpFailure(httpStatus: HttpStatus.Failure)
}
