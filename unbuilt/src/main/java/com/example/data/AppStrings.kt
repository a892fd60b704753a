/*
 * Turns a chosen AppLanguage into a LocalizedStrings bundle holding every user-visible label for
 * the app's tabs, search, chat list, group dialog, storage, settings, admin and live screens. The
 * single function is a stateless lookup: each call builds a new bundle from literal text, so
 * calling it again after the language changes yields the new labels. All five branches fill the
 * same set of fields, so every screen has text whatever language is active. The text has no format
 * placeholders, so characters such as "+", "@" and "&" are shown exactly as written.
 */
package com.example.data

/**
 * Takes an AppLanguage and always returns a fully built LocalizedStrings, with no fallback branch,
 * so the result depends only on which constant is passed. Every branch passes the same named
 * arguments, so adding a field to LocalizedStrings means adding it here five times, once per
 * language; a parameter without a default that a branch leaves out stops the build. Example:
 * stringsFor(AppLanguage.ES).navSettingsTab yields "Ajustes", while
 * stringsFor(AppLanguage.EN).navSettingsTab yields "Settings".
 */
fun stringsFor(language: AppLanguage): LocalizedStrings {
    // The when is the function's return value, so Kotlin requires it to cover every AppLanguage
    // constant. With no else branch, adding a new language constant makes this file fail to
    // compile until a matching branch is written, rather than quietly falling back to another
    // language. The order of the branches does not affect the result, since each one matches
    // exactly one constant.
    return when (language) {
        // English labels. Several are shorter than their translations, for example membersTab
        // "People" against the French "Membres sur" plus the app name, so a layout sized for these
        // must leave room for the longer text in other branches. The English search hint mentions
        // only chats and usernames, while the other four also mention groups. navAdminTab stays
        // "Admin" in all five languages.
        AppLanguage.EN -> LocalizedStrings(
            navChatsTab = "Chats",
            navStorageTab = "Storage",
            navSettingsTab = "Settings",
            navAdminTab = "Admin",
            searchPlaceholder = "Search chats or @username",
            hostStatusTitle = "Contacts Status & Live",
            hostLiveTitle = "Go Live",
            statStatusTitle = "My Status",
            hostMessagesTitle = "Inbox & Groups",
            hostGroupTitle = "New Group",
            emptyChatsTitle = "No chats yet",
            emptyChatsHint = "Tap + to chat with anyone on OZARA+.",
            membersTab = "People",
            resultsTab = "Results",
            chatsTab = "Chat",
            dialogNewGroup = "New Group",
            dialogGroupName = "Group Name",
            dialogSelectMembers = "Select members or create solo:",
            dialogConfirmButton = "Create",
            dialogDismissButton = "Cancel",
            storageTitle = "App Storage & APK",
            storageHint = "Messages and media save directly in OZARA+ phone folders.",
            btnDownloadApk = "Save APK",
            btnShareApk = "Share APK",
            storageSubtitle = "App Storage",
            btnRefresh = "Refresh",
            settingsTitle = "Settings",
            btnEditProfile = "Edit Profile",
            appearanceTitle = "Appearance",
            optAppearanceLight = "Light",
            optAppearanceDark = "Dark",
            optAppearanceSystem = "System",
            accentColorTitle = "Accent Color",
            appIconTitle = "App Icon",
            languageTitle = "Language",
            autoUpdateTitle = "Auto Updates",
            autoUpdateSubtitle = "Check for new OZARA+ versions",
            btnSignOut = "Sign Out",
            btnAdminDashboard = "Admin Console",
            adminBlueBadge = "Blue Verified Badges & moderation",
            appRecordingAudio = "Recording audio...",
            appTypeMessageHint = "Message...",
            appSendHeart = "Send Heart",
            appCommentHint = "Comment...",
            appStatusStudio = "Status",
            settingsChatTheme = "Chat Wallpaper",
            settingsChatWallpaper = "Chat Sounds",
            liveShareTitle = "Share Live",
            groupShareTitle = "Share Group"
        )
        // French labels. Accented letters such as "è" and "é" and the ligature "œ" are written
        // directly in the literals, which relies on the source being read as UTF-8, the Kotlin
        // default; saving the file in another encoding would garble them on screen.
        // appTypeMessageHint has the same text as in English, and navChatsTab uses "Messages"
        // rather than a word for chats.
        AppLanguage.FR -> LocalizedStrings(
            navChatsTab = "Messages",
            navStorageTab = "Stockage",
            navSettingsTab = "Paramètres",
            navAdminTab = "Admin",
            searchPlaceholder = "Rechercher discussions, groupes ou @pseudo",
            hostStatusTitle = "Statuts Contacts & Directs",
            hostLiveTitle = "En Direct",
            statStatusTitle = "Mon Statut",
            hostMessagesTitle = "Discussions & Groupes",
            hostGroupTitle = "Nouveau Groupe",
            emptyChatsTitle = "Aucune discussion",
            emptyChatsHint = "Appuyez sur + pour écrire à un contact ou créer un groupe.",
            membersTab = "Membres sur OZARA+",
            resultsTab = "Résultats",
            chatsTab = "Écrire",
            dialogNewGroup = "Créer un Groupe",
            dialogGroupName = "Nom du groupe",
            dialogSelectMembers = "Choisissez des membres ou créez maintenant :",
            dialogConfirmButton = "Créer",
            dialogDismissButton = "Annuler",
            storageTitle = "Stockage & Téléchargement APK",
            storageHint = "Vos messages et médias sont enregistrés sur votre téléphone.",
            btnDownloadApk = "Enregistrer APK",
            btnShareApk = "Partager APK",
            storageSubtitle = "Stockage de l'app",
            btnRefresh = "Actualiser",
            settingsTitle = "Paramètres",
            btnEditProfile = "Modifier Pseudo & Bio",
            appearanceTitle = "Apparence",
            optAppearanceLight = "Clair",
            optAppearanceDark = "Sombre",
            optAppearanceSystem = "Système",
            accentColorTitle = "Couleur d'accent",
            appIconTitle = "Style d'icône",
            languageTitle = "Langue de l'application",
            autoUpdateTitle = "Mises à jour automatiques",
            autoUpdateSubtitle = "Vérifier les nouvelles versions APK OZARA+",
            btnSignOut = "Déconnexion",
            btnAdminDashboard = "Console Admin OZARA+",
            adminBlueBadge = "Modération en direct, badges vérifiés et annonces",
            appRecordingAudio = "Enregistrement vocal...",
            appTypeMessageHint = "Message...",
            appSendHeart = "Envoyer Cœur",
            appCommentHint = "Commenter en direct...",
            appStatusStudio = "Statuts",
            settingsChatTheme = "Fond d'écran de discussion",
            settingsChatWallpaper = "Sons d'envoi et réception",
            liveShareTitle = "Partager Direct",
            groupShareTitle = "Partager Groupe"
        )
        // Spanish labels. navChatsTab keeps the English word "Chats", and btnEditProfile names
        // both the username and the bio, where the English branch says only "Edit Profile".
        // Accented letters such as "í" and "é" depend on the same UTF-8 reading as the French
        // branch.
        AppLanguage.ES -> LocalizedStrings(
            navChatsTab = "Chats",
            navStorageTab = "Almacén",
            navSettingsTab = "Ajustes",
            navAdminTab = "Admin",
            searchPlaceholder = "Buscar chats, grupos o @usuario",
            hostStatusTitle = "Estados Contactos y En Vivo",
            hostLiveTitle = "En Vivo",
            statStatusTitle = "Mi Estado",
            hostMessagesTitle = "Chats y Grupos",
            hostGroupTitle = "Nuevo Grupo",
            emptyChatsTitle = "Aún no hay conversaciones",
            emptyChatsHint = "Toca + para chatear con un contacto o crear un grupo.",
            membersTab = "Personas en OZARA+",
            resultsTab = "Resultados",
            chatsTab = "Chatear",
            dialogNewGroup = "Crear Grupo",
            dialogGroupName = "Nombre del grupo",
            dialogSelectMembers = "Elige miembros o crea un grupo inicial:",
            dialogConfirmButton = "Crear",
            dialogDismissButton = "Cancelar",
            storageTitle = "Almacenamiento y Descarga APK",
            storageHint = "Los mensajes y archivos se guardan directamente en tu teléfono.",
            btnDownloadApk = "Guardar APK",
            btnShareApk = "Compartir APK",
            storageSubtitle = "Almacenamiento de la app",
            btnRefresh = "Actualizar",
            settingsTitle = "Ajustes",
            btnEditProfile = "Editar @Usuario y Bio",
            appearanceTitle = "Apariencia",
            optAppearanceLight = "Claro",
            optAppearanceDark = "Oscuro",
            optAppearanceSystem = "Sistema",
            accentColorTitle = "Color de acento",
            appIconTitle = "Estilo del ícono",
            languageTitle = "Idioma de la app",
            autoUpdateTitle = "Actualizaciones automáticas",
            autoUpdateSubtitle = "Buscar nuevas versiones APK de OZARA+",
            btnSignOut = "Cerrar sesión",
            btnAdminDashboard = "Consola Admin OZARA+",
            adminBlueBadge = "Moderación directa, insignias azules y anuncios",
            appRecordingAudio = "Grabando nota de voz...",
            appTypeMessageHint = "Mensaje...",
            appSendHeart = "Enviar Corazón",
            appCommentHint = "Comentar en vivo...",
            appStatusStudio = "Estudio de Estados",
            settingsChatTheme = "Tema de fondo del chat",
            settingsChatWallpaper = "Sonidos de envío y mensajes",
            liveShareTitle = "Compartir Vivo",
            groupShareTitle = "Compartir Grupo"
        )
        // Swahili labels. Like the English branch, these use only plain ASCII letters. Some run
        // long: settingsChatWallpaper, "Sauti za Kutuma & Kupokea Ujumbe", is 32 characters,
        // longer than the same label in any other branch.
        AppLanguage.SW -> LocalizedStrings(
            navChatsTab = "Gumzo",
            navStorageTab = "Hifadhi",
            navSettingsTab = "Mipangilio",
            navAdminTab = "Admin",
            searchPlaceholder = "Tafuta gumzo, makundi, au @jina",
            hostStatusTitle = "Hali za Mawasiliano & Mubashara",
            hostLiveTitle = "Mubashara",
            statStatusTitle = "Hali Yangu",
            hostMessagesTitle = "Gumzo & Makundi",
            hostGroupTitle = "Kundi Jipya",
            emptyChatsTitle = "Hakuna mazungumzo bado",
            emptyChatsHint = "Gusa + kutuma ujumbe au kuunda kundi.",
            membersTab = "Watu waliopo OZARA+",
            resultsTab = "Matokeo",
            chatsTab = "Ujumbe",
            dialogNewGroup = "Unda Kundi",
            dialogGroupName = "Jina la kundi",
            dialogSelectMembers = "Chagua wanachama au unda sasa:",
            dialogConfirmButton = "Unda",
            dialogDismissButton = "Ghairi",
            storageTitle = "Hifadhi ya Kifaa & APK",
            storageHint = "Faili zote zinahifadhiwa kwenye simu yako moja kwa moja.",
            btnDownloadApk = "Hifadhi APK",
            btnShareApk = "Shiriki APK",
            storageSubtitle = "Hifadhi ya Kifaa",
            btnRefresh = "Onyesha Upya",
            settingsTitle = "Mipangilio",
            btnEditProfile = "Hariri @Jina & Maelezo",
            appearanceTitle = "Mwonekano",
            optAppearanceLight = "Mwanga",
            optAppearanceDark = "Giza",
            optAppearanceSystem = "Mfumo",
            accentColorTitle = "Rangi ya Mwanga",
            appIconTitle = "Mtindo wa Ikoni",
            languageTitle = "Lugha ya Programu",
            autoUpdateTitle = "Masasisho ya Kiotomatiki",
            autoUpdateSubtitle = "Angalia toleo jipya la APK moja kwa moja",
            btnSignOut = "Ondoka",
            btnAdminDashboard = "Dashibodi ya Admin OZARA+",
            adminBlueBadge = "Udhibiti wa moja kwa moja, tiki ya bluu na matangazo",
            appRecordingAudio = "Inarekodi sauti...",
            appTypeMessageHint = "Andika ujumbe...",
            appSendHeart = "Tuma Moyo",
            appCommentHint = "Toa maoni mubashara...",
            appStatusStudio = "Hali",
            settingsChatTheme = "Mandhari ya Gumzo",
            settingsChatWallpaper = "Sauti za Kutuma & Kupokea Ujumbe",
            liveShareTitle = "Shiriki Mubashara",
            groupShareTitle = "Shiriki Kundi"
        )
        // Portuguese labels, close in wording to the Spanish branch: the appearance options
        // "Claro", "Escuro" and "Sistema", the dismiss text "Cancelar" and settingsTitle "Ajustes"
        // match or nearly match it. Characters such as "ã", "ç" and "ú" also depend on the UTF-8
        // source encoding. liveShareTitle mixes in the English word "Live".
        AppLanguage.PT -> LocalizedStrings(
            navChatsTab = "Conversas",
            navStorageTab = "Armazém",
            navSettingsTab = "Ajustes",
            navAdminTab = "Admin",
            searchPlaceholder = "Buscar conversas, grupos ou @usuário",
            hostStatusTitle = "Status Contatos e Ao Vivo",
            hostLiveTitle = "Ao Vivo",
            statStatusTitle = "Meu Status",
            hostMessagesTitle = "Chats e Grupos",
            hostGroupTitle = "Novo Grupo",
            emptyChatsTitle = "Nenhuma conversa ainda",
            emptyChatsHint = "Toque em + para conversar ou criar um grupo.",
            membersTab = "Pessoas no OZARA+",
            resultsTab = "Resultados",
            chatsTab = "Conversar",
            dialogNewGroup = "Criar Grupo",
            dialogGroupName = "Nome do grupo",
            dialogSelectMembers = "Selecione membros ou crie agora:",
            dialogConfirmButton = "Criar",
            dialogDismissButton = "Cancelar",
            storageTitle = "Armazenamento e Download APK",
            storageHint = "Mensagens e mídias são salvas diretamente no telefone.",
            btnDownloadApk = "Salvar APK",
            btnShareApk = "Compartilhar APK",
            storageSubtitle = "Armazenamento do App",
            btnRefresh = "Atualizar",
            settingsTitle = "Ajustes",
            btnEditProfile = "Editar @Usuário e Bio",
            appearanceTitle = "Aparência",
            optAppearanceLight = "Claro",
            optAppearanceDark = "Escuro",
            optAppearanceSystem = "Sistema",
            accentColorTitle = "Cor de destaque",
            appIconTitle = "Estilo do ícone",
            languageTitle = "Idioma do aplicativo",
            autoUpdateTitle = "Atualizações automáticas",
            autoUpdateSubtitle = "Verificar novas versões APK do OZARA+",
            btnSignOut = "Sair",
            btnAdminDashboard = "Console Admin OZARA+",
            adminBlueBadge = "Moderação direta, selo azul verificado e comunicados",
            appRecordingAudio = "Gravando nota de voz...",
            appTypeMessageHint = "Mensagem...",
            appSendHeart = "Enviar Coração",
            appCommentHint = "Comentar ao vivo...",
            appStatusStudio = "Estúdio de Status",
            settingsChatTheme = "Papel de parede do chat",
            settingsChatWallpaper = "Sons de envio e mensagens",
            liveShareTitle = "Compartilhar Live",
            groupShareTitle = "Compartilhar Grupo"
        )
    }
}
