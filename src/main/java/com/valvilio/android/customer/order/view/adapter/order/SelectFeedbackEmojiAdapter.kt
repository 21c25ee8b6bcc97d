/*
 * Shows a row of five face icons for rating feedback and keeps one of them highlighted as the
 * chosen rating. Each item's position equals a rating constant, so binding draws a yellow face for
 * the chosen position and a grey one for every other. A tap reads the position stored in the
 * tapped view's tag, moves the selection, redraws the old and new items, and reports the rating to
 * the listener as the position plus one.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener

class SelectFeedbackEmojiAdapter(

    private val mContext: Context,
    private var selectedPosition: Int,
    private val adapterResponseListener: AdapterResponseListener

) : RecyclerView.Adapter<SelectFeedbackEmojiAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Holds the selection from before the latest change so that item can be redrawn grey.
     */
    private var previousPosition: Int = -1

    companion object {

        /**
         * Same value as a selection that matches no item.
         */
        const val NO_RATING = -1
        /**
         * Rating constants double as item positions: position 0 is the lowest face and position 4
         * the highest.
         */
        const val RATING_VERY_BAD = 0
        const val RATING_BAD = 1
        const val RATING_OK = 2
        const val RATING_GOOD = 3
        const val RATING_VERY_GOOD = 4

        /**
         * Fixed item count, so positions 0 to 4 line up with the constants above.
         */
        const val MAX_RATING = 5
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(mContext).inflate(R.layout.list_feedback_emoji, parent, false)

        return ViewHolder(view).apply {
            // One listener per holder; the clicked position comes from the tag written at each
            // bind, so a recycled holder reports its current position.
            flFeedbackEmoji.setOnClickListener(this@SelectFeedbackEmojiAdapter)
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.flFeedbackEmoji.tag = position

        setSelectedPosition(holder, position == selectedPosition, position)
    }

    override fun onClick(v: View?) {
        if (v != null && v.tag != null) {
            val position = v.tag as Int

            // Redraws only on a change; a tap on the face already chosen skips the redraw but is
            // still reported below.
            if (selectedPosition != position) {
                previousPosition = selectedPosition
                selectedPosition = position

                // No payload-aware bind is overridden, so both items go through the plain
                // onBindViewHolder, which reads selectedPosition afresh.
                notifyItemChanged(
                    selectedPosition,
                    selectedPosition != -1
                )

                notifyItemChanged(
                    previousPosition,
                    false
                )
            }

            // Reports a 1-based rating: a tap on position 2 sends 3.
            adapterResponseListener.onAdapterResponded(selectedPosition + 1)
        }
    }

    private fun setSelectedPosition(
        holder: ViewHolder,
        isSelected: Boolean,
        position: Int
    ) {

        // Neither inner when has an else branch, so a position outside the constants leaves the
        // image unchanged.
        if (isSelected) {

            when (position) {

                RATING_VERY_BAD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_yellow_very_bad)
                }

                RATING_BAD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_yellow_bad)
                }

                RATING_OK -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_yellow_ok)
                }

                RATING_GOOD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_yellow_good)
                }

                RATING_VERY_GOOD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_yellow_very_good)
                }
            }

        } else {

            when (position) {

                RATING_VERY_BAD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_grey_angry)
                }

                RATING_BAD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_grey_sad)
                }

                RATING_OK -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_grey_ok)
                }

                RATING_GOOD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_grey_happy)
                }

                RATING_VERY_GOOD -> {
                    holder.ivEmoji.setImageResource(R.drawable.ic_smile_grey_super_happy)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return MAX_RATING
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivEmoji = itemView.findViewById<View>(R.id.ivEmoji) as ImageView
        val flFeedbackEmoji = itemView.findViewById<View>(R.id.flFeedbackEmoji) as FrameLayout
    }
}
