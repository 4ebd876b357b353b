/*
 * Shows a list of parameter/value text pairs in a RecyclerView. Each row is a card whose
 * background alternates between white and dark gray by position. updateData replaces the whole
 * list and rebinds every row, and getSelectedItems returns only the rows that have a non-empty
 * value.
 */
package com.brivatia.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.brivatia.R

class BatteryDataAdapter(
    private var items: List<BatteryDataItem> = emptyList()
) : RecyclerView.Adapter<BatteryDataAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val parameterName: TextView = view.findViewById(R.id.parameterName)
        val parameterValue: TextView = view.findViewById(R.id.parameterValue)
        /**
         * The root view of item_battery_data must itself be a MaterialCardView, or this cast
         * throws when a holder is created.
         */
        val cardView: MaterialCardView = view as MaterialCardView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_battery_data, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.parameterName.text = item.parameter
        holder.parameterValue.text = item.value
        
        // Чередование цветов строк
        if (position % 2 == 0) {
            holder.cardView.setCardBackgroundColor(
                holder.itemView.context.getColor(android.R.color.white)
            )
        } else {
            holder.cardView.setCardBackgroundColor(
                holder.itemView.context.getColor(android.R.color.darker_gray)
            )
        }
    }

    override fun getItemCount() = items.size

    fun updateData(newItems: List<BatteryDataItem>) {
        items = newItems
        // There is no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun getSelectedItems(): List<BatteryDataItem> {
        // A value made only of spaces still counts as non-empty and is kept.
        return items.filter { it.value.isNotEmpty() }
    }
}
