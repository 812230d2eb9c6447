/*
 * Binds each item from PageSizeConfig to a plain FIT_XY ImageView sized to the item, taking its
 * bitmap from PageImageLoader.requestImage by adapter position and virtual page number. The owner
 * sets items and sends the notify calls itself.
 */
package im.zego.zegodocs.layout

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** The pages (view type 1) and pieces of a page (2) of a scrolling document, drawn from PageImageLoader. */
internal class PageAdapter(private val loader: PageImageLoader) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<PageSizeConfig.Item> = emptyList()

    fun getItem(position: Int) = items[position]

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] is PageSizeConfig.PieceItem) 2 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(ImageView(parent.context).apply { scaleType = ImageView.ScaleType.FIT_XY }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Layout params are set on every bind because a recycled view may last have held an item
        // of another size.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(item.width, item.height)
        (holder.itemView as ImageView).setImageBitmap(loader.requestImage(position, item.virtualPageNumber(), 1f))
    }
}
