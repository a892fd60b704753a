/*
 * The way in: the splash (the animated logo, or the user's own splash video), Google sign-in with
 * the app's highlights and terms, and the onboarding profile of a new account. SplashAndAuthPieces
 * holds its fixed pieces.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.data.UserSessionStore
import com.example.data.signOutUser
import com.example.ui.MobiChatViewModel
import com.example.ui.components.OzaraBrandMark
import com.example.ui.components.UserAvatar
import com.example.ui.theme.BrandAccentGreen
import com.example.ui.theme.BrandDarkBorder
import com.example.ui.theme.BrandMutedInk
import com.example.ui.theme.BrandScreenBg
import com.example.ui.theme.BrandSubInk
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val pieces = SplashAndAuthPieces
private val errorRed = Color(0xFFEF4444)

/** The logo grows and fades in, then [onFinished]; a custom splash video plays to its end instead (or until Skip). */
@Composable
fun SplashScreen(customSplashVideoPath: String?, onFinished: () -> Unit) {
    // rememberUpdatedState lets the once-started effect, the Skip button and the player listener
    // all call the newest onFinished, even if the caller passes a new lambda after this screen
    // first composes, and without restarting LaunchedEffect(Unit).
    val finish by rememberUpdatedState(onFinished)
    Box(Modifier.fillMaxSize().background(BrandScreenBg), contentAlignment = Alignment.Center) {
        // A null path picks the animated logo; any non-null path picks the video, with no check
        // here that the file exists.
        if (customSplashVideoPath != null) {
            // Both the end of the video and Skip call the same finish, so either one leaves the
            // splash.
            SplashVideo(customSplashVideoPath) { finish() }
            TextButton(onClick = { finish() }, Modifier.align(Alignment.TopEnd).padding(16.dp), content = pieces.skipLabel)
        } else {
            // The logo starts fully transparent at 0f and at 80% size (0.8f); remember keeps these
            // Animatables across recompositions so the animation does not restart.
            val logoAlpha = remember { Animatable(0f) }
            val logoScale = remember { Animatable(0.8f) }
            // The Unit key starts this effect once each time the logo branch enters composition.
            LaunchedEffect(Unit) {
                // coroutineScope returns only after its child launch and the scale animation have
                // both completed, so finish waits for the slower of the two. For example, if the
                // alpha animation outlasts the scale one, finish still waits for alpha to end.
                coroutineScope {
                    launch { animateSplashLogoAlpha(logoAlpha) }
                    animateSplashLogoScale(logoScale)
                }
                finish()
            }
            // The Animatable values are read inside the graphicsLayer block, so each animation
            // frame changes only the layer's alpha and scale and does not recompose the Column.
            Column(
                Modifier.graphicsLayer { alpha = logoAlpha.value; scaleX = logoScale.value; scaleY = logoScale.value },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                OzaraBrandMark(96.dp, BrandAccentGreen)
                Text(stringResource(R.string.app_name), color = BrandSubInk, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun SplashVideo(path: String, onEnded: () -> Unit) {
    val context = LocalContext.current
    // Keyed on path, so a new path builds a new player. The DisposableEffect below is keyed on
    // that player, so the listener and cleanup move to the new one.
    val player = remember(path) {
        ExoPlayer.Builder(context).build().apply {
            // Uri.fromFile turns the plain filesystem path into a file URI that MediaItem can
            // load.
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
            // prepare starts loading the media, and playWhenReady = true makes playback begin as
            // soon as it is ready, with no user action.
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) {
        // The listener is added in the effect body. The returned ExoPlayerDisposable(player) is
        // the DisposableEffectResult that runs when the player key changes or this composable
        // leaves.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_ENDED) onEnded() }
            // A playback error also counts as the end, so a file that cannot be played still lets
            // the splash finish.
            override fun onPlayerError(error: PlaybackException) = onEnded()
        })
        ExoPlayerDisposable(player)
    }
    // The factory runs when the view is created and attaches the remembered player. useController
    // = false hides the playback controls, so the user can leave only through Skip or the end of
    // the video.
    AndroidView({ PlayerView(it).apply { useController = false; this.player = player } }, Modifier.fillMaxSize())
}

/** One of the sign-in screen's highlights. */
@Composable
fun IntroHighlightRow(title: String, subtitle: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = BrandAccentGreen)
        Column {
            Text(title, color = BrandSubInk, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = BrandMutedInk, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Google sign-in through UserSessionStore; [onSignedIn] once an account is signed in. */
@Composable
fun AuthScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // isLoading and errorMessage use plain remember and reset on a configuration change. showTerms
    // uses rememberSaveable, so an open terms dialog survives one.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    var showTerms by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(BrandScreenBg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        OzaraBrandMark(72.dp, BrandAccentGreen)
        Text(stringResource(R.string.app_name), color = BrandSubInk, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // The button turns loading on and clears any old error before it launches the sign-in. It
        // passes the MutableState holders themselves, not their values, to authSignInWithGoogle.
        Button(
            onClick = {
                isLoading.value = true
                errorMessage.value = ""
                scope.launch { authSignInWithGoogle(context, isLoading, onSignedIn, errorMessage) }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandAccentGreen, contentColor = BrandScreenBg),
        ) {
            if (isLoading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Sign in with Google", fontWeight = FontWeight.SemiBold)
        }
        // An empty string means there is no error, so the line appears only when a message has
        // been set.
        if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = errorRed, textAlign = TextAlign.Center)
        Surface(shape = RoundedCornerShape(18.dp), color = BrandScreenBg, border = BorderStroke(1.dp, BrandDarkBorder), content = pieces.introHighlights)
        TextButton(onClick = { showTerms = true }, content = pieces.readTermsLabel)
    }
    // Every way out of the dialog only sets showTerms to false: a dismiss request, Agree & Close
    // or Close. Agree & Close records nothing here.
    if (showTerms) {
        AlertDialog(
            onDismissRequest = { showTerms = false },
            title = pieces.termsTitle,
            text = pieces.termsBody,
            confirmButton = {
                Button(onClick = { showTerms = false }, colors = ButtonDefaults.buttonColors(containerColor = BrandAccentGreen), content = pieces.agreeCloseLabel)
            },
            dismissButton = { TextButton(onClick = { showTerms = false }, content = pieces.closeLabel) },
            containerColor = BrandScreenBg,
        )
    }
}

/** A new account's profile (saveOnboardingProfile); the shell moves on once the profile stands. */
@Composable
fun OnboardingScreen(viewModel: MobiChatViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by UserSessionStore.session.collectAsState()
    val isSaving by viewModel.isSavingOnboarding.collectAsState()
    val onboardingError by viewModel.onboardingError.collectAsState()
    // rememberSaveable uses the session's value only when the field is first composed. A later
    // session update does not overwrite text the user has typed, and a null session starts the
    // field as an empty string.
    var displayName by rememberSaveable { mutableStateOf(session?.displayName.orEmpty()) }
    var username by rememberSaveable { mutableStateOf(session?.username.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(session?.phoneNumber.orEmpty()) }
    var bio by rememberSaveable { mutableStateOf("") }
    // avatarB64 stays null until a picture is chosen. It is saveable, so a chosen picture survives
    // a configuration change.
    val avatarB64 = rememberSaveable { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // GetContent gives a null uri when the user cancels the picker, and then nothing is launched.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickProfileAvatar(context, uri, avatarB64) }
    }

    Column(
        Modifier.fillMaxSize().background(BrandScreenBg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.clickable { pickAvatar.launch("image/*") }) {
            // The avatar receives the live displayName, so it follows what the user types, as well
            // as the picked avatar data.
            UserAvatar(name = displayName, avatarData = avatarB64.value, size = 96.dp)
            Box(
                Modifier.align(Alignment.BottomEnd).size(30.dp).clip(CircleShape).background(BrandAccentGreen),
                contentAlignment = Alignment.Center,
            ) { pieces.avatarCameraBadge() }
        }
        OutlinedTextField(displayName, { displayName = it }, Modifier.fillMaxWidth(), label = pieces.displayNameLabel, singleLine = true)
        OutlinedTextField(
            username, { username = it }, Modifier.fillMaxWidth(), label = pieces.usernameLabel,
            prefix = pieces.atPrefix, supportingText = pieces.usernameHint, singleLine = true,
        )
        OutlinedTextField(
            phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone number") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        OutlinedTextField(bio, { bio = it }, Modifier.fillMaxWidth(), label = pieces.bioLabel)
        // A null onboardingError from the view model shows nothing. This error is separate from
        // errorMessage, which only the account switch uses.
        onboardingError?.let { Text(it, color = errorRed) }
        Button(
            onClick = { viewModel.saveOnboardingProfile(username, displayName, bio, phone, false, avatarB64.value) },
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandAccentGreen),
            content = pieces.continueLabel,
        )
        // One spinner covers both a profile save and an account switch.
        if (isSaving || isLoading.value) CircularProgressIndicator(color = BrandAccentGreen)
        Text(session?.email.orEmpty(), color = BrandMutedInk, style = MaterialTheme.typography.bodySmall)
        if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = errorRed)
        // This runs the same Google sign-in with a no-op onSignedIn, so this screen takes no step
        // after a switch. Unlike AuthScreen, errorMessage is not cleared before the launch.
        TextButton(
            onClick = {
                isLoading.value = true
                scope.launch { authSignInWithGoogle(context, isLoading, {}, errorMessage) }
            },
            enabled = !isLoading.value,
            content = pieces.otherAccountLabel,
        )
        // Sign-out receives the context and this screen's coroutine scope.
        Button(
            onClick = { signOutUser(context, scope) },
            colors = ButtonDefaults.buttonColors(containerColor = BrandDarkBorder),
            content = pieces.signOutLabel,
        )
    }
}
