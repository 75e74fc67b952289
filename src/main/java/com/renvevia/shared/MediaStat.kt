package com.renvevia.shared

/** Thống kê theo từng media. */
data class MediaStat(
    val mediaId: String,
    val plays: Int,
    val totalSec: Long,
    val screens: Int,
    // Số lượt phát được tính; mặc định 0 khi không có dữ liệu.
    val countedPlays: Int = 0,
    // Số viewer đã xem media này; mặc định 0 khi không có dữ liệu.
    val viewers: Int = 0,
    // Trung bình viewer; mặc định 0.0 khi không có dữ liệu.
    val avgViewers: Double = 0.0,
)
