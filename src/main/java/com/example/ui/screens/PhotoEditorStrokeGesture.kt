package com.example.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Collects drag positions into the active stroke and commits it to the paths when the drag ends.
internal suspend fun PointerInputScope.detectPhotoStrokes(
    activeStroke: MutableState<List<Offset>>,
    strokePaths: SnapshotStateList<List<Offset>>,
) = detectDragGestures(
    onDragStart = { pt ->
        activeStroke.value = listOf(pt)
    },
    onDrag = { change, _ ->
        change.consume()
        activeStroke.value = activeStroke.value + change.position
    },
    onDragEnd = {
        if (activeStroke.value.size > 1) strokePaths.add(activeStroke.value)
        activeStroke.value = emptyList()
    },
)
