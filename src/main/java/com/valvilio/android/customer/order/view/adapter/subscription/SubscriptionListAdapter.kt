/*
 * Renders the subscription catalogue as cards, each with an image, name, price and bulleted
 * benefits. The add-to-cart button's look shows whether the item is already in the cart. Each bind
 * packs the subscription id and row index into a Bundle, which is stored as the tag of both
 * buttons. onClick adds a reqAction string to that Bundle and hands it to the
 * AdapterResponseListener, so the receiver tells the two actions apart by reqAction. The list
 * comes only from updateList, which redraws every row.
 */
package com.valvilio.android.customer.order.view.adapter.subscription

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.IconButton
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription
import com.valvilio.android.customer.utils.Utils

class SubscriptionListAdapter(
    private val context: Context,
    private var adapterResponseListener: AdapterResponseListener
) : RecyclerView.Adapter<SubscriptionListAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Null until updateList is called, and getItemCount returns 0 while it is null.
     */
    private var list: List<Subscription>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_subscription, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dataObj = list?.get(position)
        dataObj?.let {
            // A new Bundle is made on each bind and shared by both buttons, so the reqAction
            // written by onClick goes into this same object and is overwritten by the next tap on
            // either button.
            val dataBundle = Bundle()
            dataBundle.putString("argExtra1", it.id)
            dataBundle.putInt("index", position)

            // Marks the holder as not recyclable, so while the flag is set RecyclerView does not
            // return it to the pool for reuse at other positions.
            holder.setIsRecyclable(false)

            holder.btnAddToCart.tag = dataBundle
            holder.btnKnowMore.tag = dataBundle
            holder.btnKnowMore.setOnClickListener(this)
            holder.btnAddToCart.setOnClickListener(this)
            // Stays null when no asset matches; Glide is then not called and the image view keeps
            // its current drawable.
            var imageUrl: String? = null
            // Use the first Android icon asset as the subscription image
            val assets = it.assets
            if (assets != null && assets.isNotEmpty()) {
                for (asset in assets) {
                    // Only the first asset with device_type ua_android and asset_type icon is
                    // used. For example, with assets [ios icon, android banner, android icon], the
                    // third is loaded.
                    if (asset.device_type == "ua_android" && asset.asset_type == "icon") {
                        imageUrl = asset.asset
                        break
                    }
                }
            }
            if (imageUrl != null && imageUrl.isNotEmpty()) {
                Glide.with(context).load(imageUrl).into(holder.ivSubscriptionImage)
            }

            holder.tvSubscriptionName.text = it.name
            // holder_price_slash is filled with the default unit, the amount formatted by
            // Utils.formatAmount and the literal "/-" suffix.
            holder.tvSubscriptionPrice.text =
                String.format(context.getString(R.string.holder_price_slash),
                    context.resources.getString(R.string.price_default_unit),
                    Utils.formatAmount(it.price), "/-")
            // Builds HTML in which each non-empty benefit becomes a bold bullet, the text and a
            // line break. For example, ["Free delivery", ""] gives a single bullet line, and an
            // empty list leaves the text empty.
            var benefits = ""
            for (benefit in it.benefits) {
                if (benefit.isNotEmpty()) {
                    benefits += "<b> \u2022 </b> $benefit <br>"
                }
            }
            holder.tvSubscriptionBenefits.text = Html.fromHtml(benefits)

            // Both branches set the text, icon and background, so all three always match
            // isAddedToCart for the item bound here.
            if (it.isAddedToCart) {
                holder.btnAddToCart.text = context.getString(R.string.btn_added)
                holder.btnAddToCart.setmIcon(context.resources.getDrawable(R.drawable.ic_subscription_added))
                holder.btnAddToCart.setBackgroundColor(context.resources.getColor(R.color.colorPrimaryDark))
            } else {
                holder.btnAddToCart.text = context.getString(R.string.btn_add_to_cart)
                holder.btnAddToCart.setmIcon(null)
                holder.btnAddToCart.setBackgroundColor(context.resources.getColor(R.color.colorPrimary))
            }
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun updateList(subscriptionList: List<Subscription>?) {
        list = subscriptionList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivSubscriptionImage: ImageView = itemView.findViewById(R.id.ivSubscriptionImage)
        val tvSubscriptionName: TextView = itemView.findViewById(R.id.tvSubscriptionName)
        val tvSubscriptionPrice: TextView = itemView.findViewById(R.id.tvSubscriptionPrice)
        val tvSubscriptionBenefits: TextView = itemView.findViewById(R.id.tvSubscriptionBenefits)
        val btnKnowMore: Button = itemView.findViewById(R.id.btnSubscriptionKnowMore)
        val btnAddToCart: IconButton = itemView.findViewById(R.id.btnAddSubscriptionToCart)
    }

    override fun onClick(view: View?) {

        // The tag is the Bundle from onBindViewHolder, passed on as the same object, so the
        // listener receives argExtra1, index and reqAction.
        var extras = view?.tag as Bundle

        // Only the two card buttons have this adapter as their click listener; any other id falls
        // through with no callback.
        when (view.id) {
            R.id.btnAddSubscriptionToCart -> {
                extras.putString("reqAction", "addSubscriptionToCart")
                adapterResponseListener.onAdapterResponded(extras)
            }
            R.id.btnSubscriptionKnowMore -> {
                extras.putString("reqAction", "knowMoreSubscription")
                adapterResponseListener.onAdapterResponded(extras)
            }
        }
    }
}
