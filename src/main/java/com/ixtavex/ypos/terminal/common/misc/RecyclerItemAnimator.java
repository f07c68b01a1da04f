package com.ixtavex.ypos.terminal.common.misc;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType;

// Modifier groups fade in and out; all other items slide horizontally.
public class RecyclerItemAnimator extends BaseItemAnimator {
  /**
   * Sets the starting value that animateAdd moves away from. Keep the two branches of both methods
   * in step.
   */
  @Override protected void resetState(final RecyclerView.ViewHolder holder) {
    if (ItemType.getById(holder.getItemViewType()) == ItemType.ITEM_MODIFIER_GROUP) {
      ViewCompat.c(holder.itemView, 0.0F);
    } else {
      // Uses the root view width, not the item width, to start beyond the row. Before layout the
      // width is 0, which gives no offset.
      ViewCompat.a(holder.itemView, (float) holder.itemView.getRootView().getWidth());
    }
  }

  @Override protected void animateAdd(final RecyclerView.ViewHolder holder) {
    if (ItemType.getById(holder.getItemViewType()) == ItemType.ITEM_MODIFIER_GROUP) {
      // Targets 1.0F from the 0.0F start set in resetState.
      ViewCompat.q(holder.itemView).a(1.0F).a(getAddDuration()).a(interpolator).a(
          new AddAnimatorListener(holder)).b(getAddDelay(holder)).c();
    } else {
      ViewCompat.q(holder.itemView).b(0.0F).a(getAddDuration()).a(interpolator).a(
          new AddAnimatorListener(holder)).b(getAddDelay(holder)).c();
    }
  }

  @Override protected void animateRemove(final RecyclerView.ViewHolder holder) {
    if (ItemType.getById(holder.getItemViewType()) == ItemType.ITEM_MODIFIER_GROUP) {
      ViewCompat.q(holder.itemView).a(0.0F).a(getRemoveDuration()).a(interpolator).a(
          new RemoveAnimatorListener(holder)).b(getRemoveDelay(holder)).c();
    } else {
      // The negative width sends removed rows off the side opposite to where added rows come in.
      ViewCompat.q(holder.itemView).b((float) -holder.itemView.getRootView().getWidth()).a(
          getRemoveDuration()).a(interpolator).a(new RemoveAnimatorListener(holder)).b(
          getRemoveDelay(holder)).c();
    }
  }
}
