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
 * stringsFor(AppLanguage.ES).tabCustomize yields "Ajustes", while
 * stringsFor(AppLanguage.EN).tabCustomize yields "Settings".
 */
fun stringsFor(language: AppLanguage): LocalizedStrings {
    // The when is the function's return value, so Kotlin requires it to cover every AppLanguage
    // constant. With no else branch, adding a new language constant makes this file fail to
    // compile until a matching branch is written, rather than quietly falling back to another
    // language. The order of the branches does not affect the result, since each one matches
    // exactly one constant.
    return when (language) {
        // English labels. Several are shorter than their translations, for example availableOnMobiChat
        // "People" against the French "Membres sur" plus the app name, so a layout sized for these
        // must leave room for the longer text in other branches. The English search hint mentions
        // only chats and usernames, while the other four also mention groups. tabAdmin stays
        // "Admin" in all five languages.
        AppLanguage.EN -> LocalizedStrings(
            tabChats = "Chats",
            tabVault = "Storage",
            tabCustomize = "Settings",
            tabAdmin = "Admin",
            searchPlaceholder = "Search chats or @username",
            statusesAndLive = "Contacts Status & Live",
            goLive = "Go Live",
            myStatus = "My Status",
            chatsAndGroups = "Inbox & Groups",
            newGroup = "New Group",
            emptyChatsTitle = "No chats yet",
            emptyChatsSubtitle = "Tap + to chat with anyone on OZARA+.",
            availableOnMobiChat = "People",
            peopleOnMobiChat = "Results",
            messageAction = "Chat",
            createGroupTitle = "New Group",
            groupNameLabel = "Group Name",
            groupMembersHint = "Select members or create solo:",
            createButton = "Create",
            cancelButton = "Cancel",
            vaultHeader = "App Storage & APK",
            vaultSubtitle = "Messages and media save directly in OZARA+ phone folders.",
            saveApk = "Save APK",
            shareApk = "Share APK",
            localVault = "App Storage",
            refresh = "Refresh",
            customizeHeader = "Settings",
            editProfile = "Edit Profile",
            themeModeTitle = "Appearance",
            lightModeLabel = "Light",
            darkModeLabel = "Dark",
            systemModeLabel = "System",
            accentColorTitle = "Accent Color",
            iconColorTitle = "App Icon",
            languageTitle = "Language",
            autoUpdatesTitle = "Auto Updates",
            autoUpdatesSubtitle = "Check for new OZARA+ versions",
            signOut = "Sign Out",
            adminHeader = "Admin Console",
            adminSubtitle = "Blue Verified Badges & moderation",
            voiceNotePlaceholder = "Recording audio...",
            messageInputPlaceholder = "Message...",
            shareHearts = "Send Heart",
            commentLivePlaceholder = "Comment...",
            statusPageTitle = "Status",
            chatWallpaperTitle = "Chat Wallpaper",
            chatSoundsTitle = "Chat Sounds",
            shareLiveLabel = "Share Live",
            shareGroupLabel = "Share Group"
        )
        // French labels. Accented letters such as "è" and "é" and the ligature "œ" are written
        // directly in the literals, which relies on the source being read as UTF-8, the Kotlin
        // default; saving the file in another encoding would garble them on screen.
        // messageInputPlaceholder has the same text as in English, and tabChats uses "Messages"
        // rather than a word for chats.
        AppLanguage.FR -> LocalizedStrings(
            tabChats = "Messages",
            tabVault = "Stockage",
            tabCustomize = "Paramètres",
            tabAdmin = "Admin",
            searchPlaceholder = "Rechercher discussions, groupes ou @pseudo",
            statusesAndLive = "Statuts Contacts & Directs",
            goLive = "En Direct",
            myStatus = "Mon Statut",
            chatsAndGroups = "Discussions & Groupes",
            newGroup = "Nouveau Groupe",
            emptyChatsTitle = "Aucune discussion",
            emptyChatsSubtitle = "Appuyez sur + pour écrire à un contact ou créer un groupe.",
            availableOnMobiChat = "Membres sur OZARA+",
            peopleOnMobiChat = "Résultats",
            messageAction = "Écrire",
            createGroupTitle = "Créer un Groupe",
            groupNameLabel = "Nom du groupe",
            groupMembersHint = "Choisissez des membres ou créez maintenant :",
            createButton = "Créer",
            cancelButton = "Annuler",
            vaultHeader = "Stockage & Téléchargement APK",
            vaultSubtitle = "Vos messages et médias sont enregistrés sur votre téléphone.",
            saveApk = "Enregistrer APK",
            shareApk = "Partager APK",
            localVault = "Stockage de l'app",
            refresh = "Actualiser",
            customizeHeader = "Paramètres",
            editProfile = "Modifier Pseudo & Bio",
            themeModeTitle = "Apparence",
            lightModeLabel = "Clair",
            darkModeLabel = "Sombre",
            systemModeLabel = "Système",
            accentColorTitle = "Couleur d'accent",
            iconColorTitle = "Style d'icône",
            languageTitle = "Langue de l'application",
            autoUpdatesTitle = "Mises à jour automatiques",
            autoUpdatesSubtitle = "Vérifier les nouvelles versions APK OZARA+",
            signOut = "Déconnexion",
            adminHeader = "Console Admin OZARA+",
            adminSubtitle = "Modération en direct, badges vérifiés et annonces",
            voiceNotePlaceholder = "Enregistrement vocal...",
            messageInputPlaceholder = "Message...",
            shareHearts = "Envoyer Cœur",
            commentLivePlaceholder = "Commenter en direct...",
            statusPageTitle = "Statuts",
            chatWallpaperTitle = "Fond d'écran de discussion",
            chatSoundsTitle = "Sons d'envoi et réception",
            shareLiveLabel = "Partager Direct",
            shareGroupLabel = "Partager Groupe"
        )
        // Spanish labels. tabChats keeps the English word "Chats", and editProfile names
        // both the username and the bio, where the English branch says only "Edit Profile".
        // Accented letters such as "í" and "é" depend on the same UTF-8 reading as the French
        // branch.
        AppLanguage.ES -> LocalizedStrings(
            tabChats = "Chats",
            tabVault = "Almacén",
            tabCustomize = "Ajustes",
            tabAdmin = "Admin",
            searchPlaceholder = "Buscar chats, grupos o @usuario",
            statusesAndLive = "Estados Contactos y En Vivo",
            goLive = "En Vivo",
            myStatus = "Mi Estado",
            chatsAndGroups = "Chats y Grupos",
            newGroup = "Nuevo Grupo",
            emptyChatsTitle = "Aún no hay conversaciones",
            emptyChatsSubtitle = "Toca + para chatear con un contacto o crear un grupo.",
            availableOnMobiChat = "Personas en OZARA+",
            peopleOnMobiChat = "Resultados",
            messageAction = "Chatear",
            createGroupTitle = "Crear Grupo",
            groupNameLabel = "Nombre del grupo",
            groupMembersHint = "Elige miembros o crea un grupo inicial:",
            createButton = "Crear",
            cancelButton = "Cancelar",
            vaultHeader = "Almacenamiento y Descarga APK",
            vaultSubtitle = "Los mensajes y archivos se guardan directamente en tu teléfono.",
            saveApk = "Guardar APK",
            shareApk = "Compartir APK",
            localVault = "Almacenamiento de la app",
            refresh = "Actualizar",
            customizeHeader = "Ajustes",
            editProfile = "Editar @Usuario y Bio",
            themeModeTitle = "Apariencia",
            lightModeLabel = "Claro",
            darkModeLabel = "Oscuro",
            systemModeLabel = "Sistema",
            accentColorTitle = "Color de acento",
            iconColorTitle = "Estilo del ícono",
            languageTitle = "Idioma de la app",
            autoUpdatesTitle = "Actualizaciones automáticas",
            autoUpdatesSubtitle = "Buscar nuevas versiones APK de OZARA+",
            signOut = "Cerrar sesión",
            adminHeader = "Consola Admin OZARA+",
            adminSubtitle = "Moderación directa, insignias azules y anuncios",
            voiceNotePlaceholder = "Grabando nota de voz...",
            messageInputPlaceholder = "Mensaje...",
            shareHearts = "Enviar Corazón",
            commentLivePlaceholder = "Comentar en vivo...",
            statusPageTitle = "Estudio de Estados",
            chatWallpaperTitle = "Tema de fondo del chat",
            chatSoundsTitle = "Sonidos de envío y mensajes",
            shareLiveLabel = "Compartir Vivo",
            shareGroupLabel = "Compartir Grupo"
        )
        // Swahili labels. Like the English branch, these use only plain ASCII letters. Some run
        // long: chatSoundsTitle, "Sauti za Kutuma & Kupokea Ujumbe", is 32 characters,
        // longer than the same label in any other branch.
        AppLanguage.SW -> LocalizedStrings(
            tabChats = "Gumzo",
            tabVault = "Hifadhi",
            tabCustomize = "Mipangilio",
            tabAdmin = "Admin",
            searchPlaceholder = "Tafuta gumzo, makundi, au @jina",
            statusesAndLive = "Hali za Mawasiliano & Mubashara",
            goLive = "Mubashara",
            myStatus = "Hali Yangu",
            chatsAndGroups = "Gumzo & Makundi",
            newGroup = "Kundi Jipya",
            emptyChatsTitle = "Hakuna mazungumzo bado",
            emptyChatsSubtitle = "Gusa + kutuma ujumbe au kuunda kundi.",
            availableOnMobiChat = "Watu waliopo OZARA+",
            peopleOnMobiChat = "Matokeo",
            messageAction = "Ujumbe",
            createGroupTitle = "Unda Kundi",
            groupNameLabel = "Jina la kundi",
            groupMembersHint = "Chagua wanachama au unda sasa:",
            createButton = "Unda",
            cancelButton = "Ghairi",
            vaultHeader = "Hifadhi ya Kifaa & APK",
            vaultSubtitle = "Faili zote zinahifadhiwa kwenye simu yako moja kwa moja.",
            saveApk = "Hifadhi APK",
            shareApk = "Shiriki APK",
            localVault = "Hifadhi ya Kifaa",
            refresh = "Onyesha Upya",
            customizeHeader = "Mipangilio",
            editProfile = "Hariri @Jina & Maelezo",
            themeModeTitle = "Mwonekano",
            lightModeLabel = "Mwanga",
            darkModeLabel = "Giza",
            systemModeLabel = "Mfumo",
            accentColorTitle = "Rangi ya Mwanga",
            iconColorTitle = "Mtindo wa Ikoni",
            languageTitle = "Lugha ya Programu",
            autoUpdatesTitle = "Masasisho ya Kiotomatiki",
            autoUpdatesSubtitle = "Angalia toleo jipya la APK moja kwa moja",
            signOut = "Ondoka",
            adminHeader = "Dashibodi ya Admin OZARA+",
            adminSubtitle = "Udhibiti wa moja kwa moja, tiki ya bluu na matangazo",
            voiceNotePlaceholder = "Inarekodi sauti...",
            messageInputPlaceholder = "Andika ujumbe...",
            shareHearts = "Tuma Moyo",
            commentLivePlaceholder = "Toa maoni mubashara...",
            statusPageTitle = "Hali",
            chatWallpaperTitle = "Mandhari ya Gumzo",
            chatSoundsTitle = "Sauti za Kutuma & Kupokea Ujumbe",
            shareLiveLabel = "Shiriki Mubashara",
            shareGroupLabel = "Shiriki Kundi"
        )
        // Portuguese labels, close in wording to the Spanish branch: the appearance options
        // "Claro", "Escuro" and "Sistema", the dismiss text "Cancelar" and customizeHeader "Ajustes"
        // match or nearly match it. Characters such as "ã", "ç" and "ú" also depend on the UTF-8
        // source encoding. shareLiveLabel mixes in the English word "Live".
        AppLanguage.PT -> LocalizedStrings(
            tabChats = "Conversas",
            tabVault = "Armazém",
            tabCustomize = "Ajustes",
            tabAdmin = "Admin",
            searchPlaceholder = "Buscar conversas, grupos ou @usuário",
            statusesAndLive = "Status Contatos e Ao Vivo",
            goLive = "Ao Vivo",
            myStatus = "Meu Status",
            chatsAndGroups = "Chats e Grupos",
            newGroup = "Novo Grupo",
            emptyChatsTitle = "Nenhuma conversa ainda",
            emptyChatsSubtitle = "Toque em + para conversar ou criar um grupo.",
            availableOnMobiChat = "Pessoas no OZARA+",
            peopleOnMobiChat = "Resultados",
            messageAction = "Conversar",
            createGroupTitle = "Criar Grupo",
            groupNameLabel = "Nome do grupo",
            groupMembersHint = "Selecione membros ou crie agora:",
            createButton = "Criar",
            cancelButton = "Cancelar",
            vaultHeader = "Armazenamento e Download APK",
            vaultSubtitle = "Mensagens e mídias são salvas diretamente no telefone.",
            saveApk = "Salvar APK",
            shareApk = "Compartilhar APK",
            localVault = "Armazenamento do App",
            refresh = "Atualizar",
            customizeHeader = "Ajustes",
            editProfile = "Editar @Usuário e Bio",
            themeModeTitle = "Aparência",
            lightModeLabel = "Claro",
            darkModeLabel = "Escuro",
            systemModeLabel = "Sistema",
            accentColorTitle = "Cor de destaque",
            iconColorTitle = "Estilo do ícone",
            languageTitle = "Idioma do aplicativo",
            autoUpdatesTitle = "Atualizações automáticas",
            autoUpdatesSubtitle = "Verificar novas versões APK do OZARA+",
            signOut = "Sair",
            adminHeader = "Console Admin OZARA+",
            adminSubtitle = "Moderação direta, selo azul verificado e comunicados",
            voiceNotePlaceholder = "Gravando nota de voz...",
            messageInputPlaceholder = "Mensagem...",
            shareHearts = "Enviar Coração",
            commentLivePlaceholder = "Comentar ao vivo...",
            statusPageTitle = "Estúdio de Status",
            chatWallpaperTitle = "Papel de parede do chat",
            chatSoundsTitle = "Sons de envio e mensagens",
            shareLiveLabel = "Compartilhar Live",
            shareGroupLabel = "Compartilhar Grupo"
        )
    }
}
