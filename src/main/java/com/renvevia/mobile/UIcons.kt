package com.renvevia.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RemoveFromQueue
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.TvOff
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi

/** The app's icons, by what they stand for. */
object UIcons {
    val add = Icons.Filled.Add
    val arrowDown = Icons.Filled.KeyboardArrowDown
    val arrowUp = Icons.Filled.KeyboardArrowUp
    val cake = Icons.Filled.Cake
    val calendar = Icons.Filled.CalendarMonth
    val calendarRemove = Icons.Filled.EventBusy
    val camera = Icons.Filled.PhotoCamera
    val chat = Icons.AutoMirrored.Filled.Chat
    val check = Icons.Filled.Check
    val checkCircle = Icons.Filled.CheckCircle
    val chevronRight = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val close = Icons.Filled.Close
    val copy = Icons.Filled.ContentCopy
    val delete = Icons.Filled.Delete
    val edit = Icons.Filled.Edit
    val game = Icons.Filled.SportsEsports
    val home = Icons.Filled.Home
    val image = Icons.Filled.Image
    val layers = Icons.Filled.Layers
    val link = Icons.Filled.Link
    val list = Icons.AutoMirrored.Filled.List
    val lock = Icons.Filled.Lock
    val logout = Icons.AutoMirrored.Filled.Logout
    val megaphone = Icons.Filled.Campaign
    val monitor = Icons.Filled.Monitor
    val moreHoriz = Icons.Filled.MoreHoriz
    val people = Icons.Filled.People
    val personRemove = Icons.Filled.PersonRemove
    val photos = Icons.Filled.PhotoLibrary
    val playCircle = Icons.Filled.PlayCircle
    val refresh = Icons.Filled.Refresh
    val remove = Icons.Filled.Remove
    val right = Icons.AutoMirrored.Filled.ArrowForward
    val rings = Icons.Filled.Diamond
    val text = Icons.Filled.TextFields
    val timer = Icons.Filled.Timer
    val tune = Icons.Filled.Tune
    val tv = Icons.Filled.Tv
    val tvOff = Icons.Filled.TvOff
    val tvRemove = Icons.Filled.RemoveFromQueue
    val upload = Icons.Filled.Upload
    val video = Icons.Filled.Videocam
    val warning = Icons.Filled.Warning
    val wifi = Icons.Filled.Wifi
}
