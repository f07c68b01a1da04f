/*
 * Maps each ReaderModel to the drawable and string resources for its picture and name. JvmName
 * fixes the Java class name of the top-level function. The when has no else, so every new
 * ReaderModel value needs a branch here.
 */
@file:JvmName("ReaderResourcesKt")

package com.zalsavel.payments.android.readers.core.resources

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalsavel.payments.android.readers.core.R
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel

/** How the screens show a reader model: its picture and its name. */
class ReaderResources(@DrawableRes val image: Int, @StringRes val textModelName: Int)

/** The picture follows the model and, for the Datecs V2, its colour. */
fun ReaderModel.toReaderResources(color: ReaderColor?): ReaderResources = when (this) {
    ReaderModel.DatecsV1 -> ReaderResources(R.drawable.card_reader_datecs_v1, R.string.card_reader_datecs_V1)
    /**
     * Colour only matters for the DatecsV2. Black and Ocean have their own pictures, and any other
     * colour or null gets the white one. All other models ignore color.
     */
    ReaderModel.DatecsV2 -> ReaderResources(
        when (color) {
            ReaderColor.Black -> R.drawable.card_reader_datecs_v2_black
            ReaderColor.Ocean -> R.drawable.card_reader_datecs_v2_ocean
            else -> R.drawable.card_reader_datecs_v2_white
        },
        R.string.card_reader_datecs_V2
    )
    ReaderModel.Miura -> ReaderResources(R.drawable.card_reader_miura_m6, R.string.card_reader_miura)
    ReaderModel.MiuraContactless -> ReaderResources(R.drawable.card_reader_miura_m10, R.string.card_reader_miura_contactless)
    ReaderModel.DatecsTouchV1 -> ReaderResources(R.drawable.card_reader_datecs_touch, R.string.card_reader_datecs_touch_V1)
}
