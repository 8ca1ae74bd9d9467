package com.dalrolix.app.data.manager

import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.AppFiles

/**
 * Arquiva o conteudo bruto dos arquivos do app ANTES de aplicar uma
 * migracao de schema, permitindo recuperar manualmente se algo der errado.
 *
 * Estrutura:
 *   {filesDir}/backups/pre_migration_data_1734567890123.json
 *   {filesDir}/backups/pre_migration_profiles_1734567890456.json
 *
 * Retencao:
 *   - mantem as ultimas 10 versoes por arquivo (descarta as mais velhas)
 *
 * Erros de escrita NAO sao propagados.
 */
object AutoBackup {
    private const val BACKUP_DIR = "backups"
    private const val ARCHIVE_PREFIX = "pre_migration_"
    private const val MAX_BACKUPS = 10

    /**
     * Salva o conteudo bruto do arquivo em backups/pre_migration_<nome>_<ts>.json.
     */
    fun archiveBeforeMigration(fileName: String, rawContent: String) {
        // Blank content produces no backup file and no pruning.
        if (rawContent.isBlank()) return
        try {
            val dir = AppFiles.join(AppFiles.filesDir(), BACKUP_DIR)
            AppFiles.mkdirs(dir)
            val ts = Calendars.nowMillis()
            // Each call creates a new file named with the current millisecond timestamp, for
            // example pre_migration_data_1734567890123.json for data.json.
            val target = AppFiles.join(dir, "$ARCHIVE_PREFIX${fileName.removeSuffix(".json")}_$ts.json")
            AppFiles.writeText(target, rawContent)
            pruneOldBackups(dir, fileName)
        } catch (e: Exception) {
            // Nao-fatal: backup e best-effort.
        }
    }

    private fun pruneOldBackups(dir: String, fileName: String) {
        val baseName = fileName.removeSuffix(".json")
        val prefix = "$ARCHIVE_PREFIX$baseName"
        // Names are sorted as text, so the oldest sort first while all timestamps have the same
        // number of digits.
        val names = AppFiles.listFiles(dir).filter { it.startsWith(prefix) && it.endsWith(".json") }.sorted()
        if (names.size <= MAX_BACKUPS) return
        // With 12 matching files, the first 2 are deleted and 10 are kept.
        val toDelete = names.take(names.size - MAX_BACKUPS)
        for (name in toDelete) AppFiles.delete(AppFiles.join(dir, name))
    }
}
