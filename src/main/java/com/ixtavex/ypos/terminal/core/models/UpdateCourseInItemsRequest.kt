/*
 * Request listing order items with the course each one is set to; single builds a request for just
 * one item.
 */
package com.ixtavex.ypos.terminal.core.models

class UpdateCourseInItemsRequest {
    @JvmField var coursedItems : MutableList<UpdateCourse> = mutableListOf()

    class UpdateCourse(@JvmField val course: Int, @JvmField val orderItemId: String)

    companion object {
        @JvmStatic
        fun single(orderItem: OrderItem, course: Int) = UpdateCourseInItemsRequest().apply {
            // The course comes first here, then the item id, matching the constructor's order.
            coursedItems.add(UpdateCourse(course, orderItem.orderItemId))
        }
    }
}
