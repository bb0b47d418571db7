package com.ralvavia.mediaplayer.enumerable;

/**
 * Audit Type enum.
 */
public enum AuditType {
        /**
         * Values are passed to AuditUtil.clientSharedAudit; the listener sends
         * CLIENT_START_PLAYLIST when a playlist loop begins.
         */
        CLIENT_BOOT_DEVICE,                 // Inicialização no dispositivo
        CLIENT_START_APP,                   // Inicialização do MPlayer
        CLIENT_RELOADED_PLAYLIST,           // PlayList Recarregado
        CLIENT_START_PLAYLIST,              // Inicio da execução do Playlist,
        CLIENT_START_PLAY_TRACK,            // Inicio da execução da Trilha
        CLIENT_START_SCHEDULED_TASK,        // Inicio da Tarefa Agendada
        CLIENT_START_ACTIVITY_PERIOD,       // Inicio do Período de Atividade
        CLIENT_STOP_ACTIVITY_PERIOD,        // Fim do Período de Atividade
}
