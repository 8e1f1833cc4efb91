package de.lorvenix.portal.dto.component.chat

/** The chat server's answer to an upload; the screen reads none of it. */
class ChatMessage
