/*
 * Describes each tutorial as parallel per-page arrays of media, looping flags, titles and
 * descriptions, together with the layout used to show it. Index i of each array belongs to page i,
 * and in every entry each array's length equals pageNum. Because enum constants are Serializable,
 * fragments can pass a TutorialType through a Bundle.
 */
package com.velnenor.cinemapro.view.tutorial

import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.SettingInfoActivity

enum class TutorialType constructor(
    val pageNum: Int,
    val mediaContentsResourceType: PagingTutorialContentView.MediaContentsResourceType,
    val contentsImageIdList: IntArray,
    val contentsCheckLoopingList: BooleanArray,
    val contentsTitleIdList: IntArray,
    val contentsDescriptionIdList: IntArray,
    val layoutType: SettingInfoActivity.LayoutType
) {
    /**
     * Four video pages; only the overview video plays once, and the three how-to videos loop.
     */
    CINEMA_WIZARD(
        pageNum = 4,
        mediaContentsResourceType = PagingTutorialContentView.MediaContentsResourceType.VIDEO,
        contentsImageIdList = intArrayOf(
            R.raw.cine_rec_wizard_overview,
            R.raw.cine_rec_wizard_howto_1,
            R.raw.cine_rec_wizard_howto_2,
            R.raw.cine_rec_wizard_howto_3
        ),
        contentsCheckLoopingList = booleanArrayOf(
            false,
            true,
            true,
            true
        ),
        contentsTitleIdList = intArrayOf(
            R.string.cinema_rec_tutorial_title_overview_txt,
            R.string.cinema_rec_tutorial_title_howto_1_txt,
            R.string.cinema_rec_tutorial_title_howto_2_txt,
            R.string.cinema_rec_tutorial_title_howto_3_txt
        ),
        contentsDescriptionIdList = intArrayOf(
            R.string.cinema_rec_tutorial_contents_howto_0_txt,
            R.string.cinema_rec_tutorial_contents_howto_1_txt,
            R.string.cinema_rec_tutorial_contents_howto_2_txt,
            R.string.cinema_rec_tutorial_contents_howto_3_txt
        ),
        layoutType = SettingInfoActivity.LayoutType.INFO_PAGE_COMMON
    ),

    MIC_SETTING_WIZARD(
        pageNum = 1,
        mediaContentsResourceType = PagingTutorialContentView.MediaContentsResourceType.IMAGE,
        contentsImageIdList = intArrayOf(R.drawable.cinemapro_menu_info_mic_updated_icn),
        contentsCheckLoopingList = booleanArrayOf(false),
        contentsTitleIdList = intArrayOf(R.string.cinema_rec_3rd_title_mic_txt),
        contentsDescriptionIdList = intArrayOf(R.string.cinema_rec_tutorial_contents_about_mic_txt),
        layoutType = SettingInfoActivity.LayoutType.INFO_PAGE_COMMON
    ),

    /**
     * Each id list holds -1, and the layout is INFO_PAGE_NO_IMAGE. NoImageTutorialFragment builds
     * this entry's title and three-part description from its own strings rather than from these
     * arrays.
     */
    MFHDR_SETTING_WIZARD(
        pageNum = 1,
        mediaContentsResourceType = PagingTutorialContentView.MediaContentsResourceType.IMAGE,
        contentsImageIdList = intArrayOf(-1),
        contentsCheckLoopingList = booleanArrayOf(false),
        contentsTitleIdList = intArrayOf(-1),
        contentsDescriptionIdList = intArrayOf(-1),
        layoutType = SettingInfoActivity.LayoutType.INFO_PAGE_NO_IMAGE
    )
}
