package com.galletec.cloudbuildr;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The windows keep a found language file for good, so this runs in a JVM of its own.
 */
public class languageTest extends testHelper {

    @Test
    public void languageFileTextsReplaceTheDefaults() throws Exception {
        System.setProperty("user.language", "ru");
        mainClass frame = startProgram();
        button(frame, "Декомпилировать или обновить");
        button(frame, "Компилировать");
        assertEquals("CloudBuildr - Настройки", new SettingsWindow(workDir.getPath()).getTitle());
        assertEquals("CloudBuildr - Выполнение задач", new processerWindow().getTitle());
    }
}
