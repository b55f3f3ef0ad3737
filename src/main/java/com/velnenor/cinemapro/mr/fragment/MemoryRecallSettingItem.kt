package com.velnenor.cinemapro.mr.fragment

/**
 * MR menu, preview fragment list item.
 *
 * @property titleText title text.
 * @property valueText value text.
 * @property contentDescription Content description text for accessibility. Read out by TalkBack.
 */
data class MemoryRecallSettingItem(
    val titleText: String,
    val valueText: String,
    val contentDescription: String = "$titleText $valueText"
)
