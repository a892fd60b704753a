package com.example.ui.components
