package ru.tordevik.app.ui.design
