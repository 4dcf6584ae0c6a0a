/*
 * Shows the music player's main screen in Jetpack Compose, driven by the view model's state: a
 * loading screen, an empty-library message, or a vertical pager of tracks. MainScreen picks the
 * view. PlayerPager maps a practically endless page range onto track indices by modulo, and two
 * effects keep the pager position and the view model's currentIndex in step in both directions.
 * TrackPage draws each page as three bands for the previous, current and next track, coloured by
 * hues spread evenly around the colour wheel, with black or white text chosen for contrast.
 * SpinningLoader is a canvas ring used on the loading screen and on the play button while
 * buffering.
 */
package com.dranodex.sonara.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranodex.sonara.R
import com.dranodex.sonara.data.Track
import kotlinx.coroutines.delay

/**
 * Draws a faint full ring and a 120° arc whose start angle moves 6° about every 16 ms, so one turn
 * takes 60 steps, roughly one second. Each instance keeps its own angle, and the loop ends only
 * when the composable leaves composition, which cancels the effect's coroutine.
 */
@Composable
fun SpinningLoader(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    strokeWidth: Float = 6f,
    trackColor: Color = Color.White.copy(alpha = 0.3f)
) {
    // Held as float state so that reading it inside the Canvas draw block redraws the ring on
    // every change.
    val rotation = remember { mutableFloatStateOf(0f) }
    
    // Анимация вращения
    LaunchedEffect(Unit) {
        while (true) {
            delay(16)
            // The modulo keeps the angle in [0, 360): 354 + 6 = 360 becomes 0.
            rotation.floatValue = (rotation.floatValue + 6f) % 360f
        }
    }
    
    Canvas(modifier = modifier) {
        // Uses the smaller side so the ring fits a non-square canvas. The stroke is centred on the
        // radius, so half a stroke is taken off each side: a 200 px canvas with a 6 px stroke
        // gives radius 97 and an outer edge at 100. strokeWidth is in pixels, not dp.
        val canvasSize = size.minDimension
        val radius = (canvasSize - strokeWidth) / 2
        val center = this.center
        
        // Фоновый круг
        drawCircle(
            color = trackColor,
            radius = radius,
            center = center,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
        
        // Вращающаяся дуга
        drawArc(
            color = color,
            startAngle = rotation.floatValue,
            sweepAngle = 120f,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
    }
}

// Function to generate color for track based on index
private fun trackColor(index: Int, trackCount: Int): Color {
    // Spreads hues evenly by index: with 4 tracks the hues are 0, 90, 180 and 270. The guard
    // returns hue 0 instead of dividing by a zero count.
    val hue = if (trackCount > 0) (index.toFloat() / trackCount * 360f) else 0f
    return Color.hsl(hue = hue, saturation = 0.65f, lightness = 0.55f)
}

// Function to determine if color is light (returns true if light)
private fun isLight(color: Color): Boolean {
    // Calculate luminance to determine if color is light or dark
    val luminance = color.red * 0.299f + color.green * 0.587f + color.blue * 0.114f
    // Weighted sum with the Rec. 601 luma weights over channels in [0, 1]. Hue 0 from trackColor
    // gives r 0.8425 and g = b 0.2575, so luma is about 0.43 and the text is white. Hue 120 swaps
    // red and green, giving about 0.60 and black text.
    return luminance > 0.5f
}

// Function to get appropriate text color for a given background color
private fun textColorFor(backgroundColor: Color): Color {
    return if (isLight(backgroundColor)) Color.Black else Color.White
}

/**
 * Branch order matters: loading is tested first, so no tracks show while loading even if the list
 * is filled. The pager is reached only with at least one track.
 */
@Composable
fun MainScreen(viewModel: MusicViewModel) {
    // Collects only while the lifecycle is at least STARTED, and recomposes on each new state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    when {
        state.isLoading -> LoadingView()
        state.tracks.isEmpty() -> EmptyView()
        else -> PlayerPager(
            state = state,
            onToggle = viewModel::togglePlayPause,
            onPageSelected = viewModel::seekToTrack
        )
    }
}

@Composable
private fun LoadingView() {
    // Full-screen red-to-orange-to-yellow vertical gradient behind a centred spinner and a text
    // line.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFF4594C),
                        Color(0xFFFF9A3C),
                        Color(0xFFFFD93D)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Красивый загрузчик с вращающейся дугой
            val size = 120.dp
            // In pixels, because SpinningLoader takes a raw Float, so the ring's thickness changes
            // with screen density.
            val ringStroke = 6f
            val ringTrackColor = Color.White.copy(alpha = 0.3f)

            // A 120 dp circle with 24 dp padding on every side leaves exactly 72 dp, the loader's
            // size.
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f))
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                SpinningLoader(
                    modifier = Modifier.size(72.dp),
                    color = Color.White,
                    strokeWidth = ringStroke,
                    trackColor = ringTrackColor
                )
            }
            
            Spacer(Modifier.height(24.dp))
            
            Text(
                text = "Минуточку..",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = montserratFontFamily
            )
        }
    }
}

/**
 * Shown after loading has finished with an empty track list.
 */
@Composable
private fun EmptyView() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.no_local_files),
            color = Color.Black,
            fontFamily = montserratFontFamily,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Pages index a huge virtual range, and page % trackCount picks the track. The first effect
 * follows currentIndex changes by scrolling the pager. The second reports a settled page back
 * through onPageSelected.
 */
@Composable
private fun PlayerPager(
    state: PlayerUiState,
    onToggle: () -> Unit,
    onPageSelected: (Int) -> Unit
) {
    // trackCount is the modulo divisor below, and an empty list would throw ArithmeticException.
    // MainScreen already sends empty lists to EmptyView.
    if (state.tracks.isEmpty()) return
    val trackCount = state.tracks.size
    
    // Use a large virtual page count for infinite scroll
    val virtualPageCount = Int.MAX_VALUE // Large number for infinite scroll
    val startPage = virtualPageCount / 2 // Start in the middle
    // Rounds the middle page down to a multiple of trackCount so that page % trackCount equals
    // currentIndex. With 5 tracks: 1073741823 % 5 = 3, giving 1073741820, plus index 2 gives
    // 1073741822, and 1073741822 % 5 = 2. A negative index starts on track 0. This leaves about a
    // billion pages of scroll in either direction.
    val initialPage = startPage - (startPage % trackCount) + state.currentIndex.coerceAtLeast(0)
    
    // rememberPagerState uses initialPage only when it first creates the state, so later index
    // changes are handled by the effect below.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { virtualPageCount })

    // Restarts whenever currentIndex changes and moves the pager when the index no longer matches
    // the visible page. A negative index means there is nothing to show.
    LaunchedEffect(state.currentIndex) {
        if (state.currentIndex < 0) return@LaunchedEffect
        val currentRealIndex = pagerState.currentPage % trackCount
        if (currentRealIndex != state.currentIndex) {
            // Calculate the shortest way to get to the target track
            var delta = state.currentIndex - currentRealIndex
            // Takes the shorter way around the loop. With 5 tracks, going from 4 to 0 gives delta
            // -4, which is below -2, so it becomes +1 and the pager steps forward one page across
            // the wrap. With 4 tracks, a delta of exactly ±2 stays as it is.
            if (delta > trackCount / 2) {
                // If we need to go more than halfway around, go backward
                delta -= trackCount
            } else if (delta < -trackCount / 2) {
                // If we need to go more than halfway around backward, go forward
                delta += trackCount
            }
            val targetPage = pagerState.currentPage + delta
            // Suspends until the animation ends. A new currentIndex restarts the effect and
            // cancels this scroll.
            pagerState.animateScrollToPage(targetPage)
        }
    }

    // Reports page changes made by the user back to the view model. The check keeps a page that
    // already matches currentIndex from calling back into the view model again. The settled page
    // skips the pages that the scroll above only passes through.
    LaunchedEffect(pagerState.settledPage) {
        val realIndex = pagerState.settledPage % trackCount
        if (realIndex != state.currentIndex) {
            // Only a real mismatch calls back, so a settle caused by the scroll above, which
            // already matches, calls nothing.
            onPageSelected(realIndex)
        }
    }

    VerticalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxSize()
    ) { page ->
        val realIndex = page % trackCount
        // Pages are never negative, so realIndex is always in 0 until trackCount.
        val track = state.tracks[realIndex]
        
        // Every virtual page that maps to the current track counts as current. With a single
        // track, that is every page.
        val isCurrentTrack = realIndex == state.currentIndex
        
        // Calculate colors for this page
        val prevIndex = (realIndex - 1 + trackCount) % trackCount
        val nextIndex = (realIndex + 1) % trackCount
        val prevColor = trackColor(prevIndex, trackCount)
        val currentColor = trackColor(realIndex, trackCount)
        val nextColor = trackColor(nextIndex, trackCount)
        val textColor = textColorFor(currentColor)
        
        // The playback flags are gated to the current track. preloadProgress is passed to every
        // page, but TrackPage shows it only when isPreloadingNext is set.
        TrackPage(
            title = track.title,
            isCurrent = isCurrentTrack,
            isPlaying = state.isPlaying && isCurrentTrack,
            isBuffering = state.isBuffering && isCurrentTrack,
            isPreloadingNext = state.isPreloadingNext && isCurrentTrack,
            preloadProgress = state.preloadProgress,
            coverArts = state.coverArts,
            onToggle = onToggle,
            tracks = state.tracks,
            currentIndex = realIndex,
            prevColor = prevColor,
            currentColor = currentColor,
            nextColor = nextColor,
            textColor = textColor
        )
    }
}

/**
 * Stacks three bands with weights 0.25, 0.5 and 0.25, so the current track takes half the height.
 * Neighbour titles and covers come from tracks through wrap-around indices, so with one track both
 * neighbours are the track itself, and with two tracks both are the other track. The main cover
 * comes from coverArts bytes, while neighbours use the Track's own bitmap.
 */
@Composable
private fun TrackPage(
    title: String,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isBuffering: Boolean,
    isPreloadingNext: Boolean,
    preloadProgress: Float,
    coverArts: Map<String, ByteArray?>,
    onToggle: () -> Unit,
    tracks: List<Track>,
    currentIndex: Int,
    prevColor: Color,
    currentColor: Color,
    nextColor: Color,
    textColor: Color
) {
    val trackCount = tracks.size
    // Same wrap-around arithmetic as in PlayerPager, repeated because only currentIndex is passed
    // in.
    val prevIndex = (currentIndex - 1 + trackCount) % trackCount
    val nextIndex = (currentIndex + 1) % trackCount
    val prevTrack = tracks[prevIndex]
    val nextTrack = tracks[nextIndex]
    val currentTrack = tracks[currentIndex]
    
    // Resolved once here and reused by the two edge bands.
    val upArrow = stringResource(R.string.arrow_up)
    val downArrow = stringResource(R.string.arrow_down)
    val swipeHint = stringResource(R.string.swipe_hint)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Previous track section with its own color
        Box(
            modifier = Modifier
                .weight(0.25f)
                .fillMaxWidth()
                .background(prevColor)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Up arrow
                Text(
                    text = upArrow,
                    color = textColorFor(prevColor).copy(alpha = 0.8f),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = montserratFontFamily
                )
                
                Spacer(Modifier.height(8.dp))
                
                // Previous track title
                    Text(
                        text = prevTrack.title,
                        color = textColorFor(prevColor).copy(alpha = 0.9f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = montserratFontFamily,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                    )
                
                // Previous track cover
                prevTrack.coverArt?.let { coverBitmap ->
                    Spacer(Modifier.height(8.dp))
                    // The neighbour bitmap is converted to an ImageBitmap on each recomposition of
                    // this band.
                    Image(
                        bitmap = coverBitmap.asImageBitmap(),
                        contentDescription = "Previous track cover",
                        modifier = Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
        
        // Current track section (main area) with its own color and cover art as background
        Box(
            modifier = Modifier
                .weight(0.5f)
                .fillMaxWidth()
                .background(currentColor)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Background cover art
            val currentTrackUri = currentTrack.contentUri.toString()
            // Keyed by the content URI string. A missing key and a null value both leave just the
            // band colour.
            val coverArtBytes = coverArts[currentTrackUri]
            if (coverArtBytes != null) {
                // Array keys compare by reference, so decoding happens again only when a different
                // array instance arrives, even one with the same bytes.
                val bitmap = remember(coverArtBytes) {
                    BitmapFactory.decodeByteArray(coverArtBytes, 0, coverArtBytes.size)
                }
                // decodeByteArray returns null for bytes it cannot decode, and then nothing is
                // drawn over the colour.
                bitmap?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Cover from MP3",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = 0.8f
                    )
                }
            }
            
            // Content overlay
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.Top)
            ) {
                // Title with semi-transparent background
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Always white on the 50% black box, so it reads the same over any cover or
                    // band colour.
                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = montserratFontFamily,
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 32.sp
                    )
                }

                // Adds to the 32 dp arrangement gaps: 32 + 40 + 32 gives about 104 dp between the
                // title box and the button.
                Spacer(Modifier.height(40.dp))
                
                // Play/Pause button with circular background
                if (isCurrent) {
                    // Only current pages get the button. Null indication and a private interaction
                    // source turn off the ripple.
                    Box(
                        modifier = Modifier
                            .size(140.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Taps do nothing while buffering, when the spinner replaces the
                                // icon.
                                if (!isBuffering) {
                                    onToggle()
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (isBuffering) {
                            SpinningLoader(
                                modifier = Modifier.size(80.dp),
                                color = Color.White,
                                strokeWidth = 5f,
                                trackColor = Color.White.copy(alpha = 0.3f)
                            )
                        } else {
                            // Shows the action a tap would perform: Pause while playing, Play
                            // otherwise.
                            Icon(
                                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (isPlaying) "Pause" else "Play",
                                modifier = Modifier.size(80.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }
        
        // Next track section with its own color
        Box(
            modifier = Modifier
                .weight(0.25f)
                .fillMaxWidth()
                .background(nextColor)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Next track cover
                nextTrack.coverArt?.let { coverBitmap ->
                    Image(
                        bitmap = coverBitmap.asImageBitmap(),
                        contentDescription = "Next track cover",
                        modifier = Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // Inside the let, so the gap appears only when a cover is drawn.
                    Spacer(Modifier.height(8.dp))
                }
                
                // Preloading progress indicator
                if (isPreloadingNext) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The lambda form reads preloadProgress when the bar is drawn.
                        LinearProgressIndicator(
                            progress = { preloadProgress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp)),
                            color = textColorFor(nextColor),
                            trackColor = textColorFor(nextColor).copy(alpha = 0.3f)
                        )
                        Spacer(Modifier.height(8.dp))
                        // The percentage is truncated, not rounded: 0.379 shows as 37.
                        Text(
                            text = "Загрузка: ${(preloadProgress * 100).toInt()}%",
                            color = textColorFor(nextColor).copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = montserratFontFamily
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                }
                
                // The next title sits below the optional cover and progress block and above the
                // down arrow, mirroring the previous band's order.
                Text(
                    text = nextTrack.title,
                    color = textColorFor(nextColor).copy(alpha = 0.9f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = montserratFontFamily,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                )
                
                Spacer(Modifier.height(8.dp))
                
                // Down arrow
                Text(
                    text = downArrow,
                    color = textColorFor(nextColor).copy(alpha = 0.8f),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = montserratFontFamily
                )
            }
        }
    }
}
