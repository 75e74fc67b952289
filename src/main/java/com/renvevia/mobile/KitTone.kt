package com.renvevia.mobile

// Semantic tone of an action; the concrete colour is decided by the view layer.
enum class KitTone { Neutral, Danger, Edit, Move, Add }
