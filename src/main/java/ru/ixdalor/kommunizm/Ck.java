/*
 * Decides whether a chosen nickname matches a short list of reserved names, and supplies the fixed
 * heading and a randomly picked refusal message for that case. fold reduces any input to lowercase
 * Cyrillic-looking letters and digits. isReserved folds both the nick and each list entry before
 * comparing them. All members are static and no field is ever written after initialisation, so
 * calls need no particular order. The class also carries URL constants.
 */
package ru.ixdalor.kommunizm;

import java.util.Locale;

public final class Ck {
    /**
     * DOP ends with a slash and WLOG_UPLOAD ends with "?name=", so a path or value can be appended
     * directly without extra separators.
     */
    public static final String SITE = "https://site.example";
    public static final String SITE_OLD = "https://legacy.example";
    public static final String DOP = "https://site.example/dop/";
    public static final String WLOG_UPLOAD = "https://site.example/wlog/upload?name=";
    public static final String DONATE = "https://site.example/donate";
    public static final String APP_VERSION = "https://site.example/app-version.json";

    /**
     * Latin and Cyrillic spellings both appear because they fold differently: "marlen" becomes
     * "марлеп" since 'n' maps to 'п', while Cyrillic "марлен" keeps its 'н'.
     */
    private static final String[] RESERVED = {
            "marlen", "марлен", "marlyn", "marlen", "мaрлен",
            "mar", "мар"
    };

    /**
     * Exactly four message bodies; reservedText indexes into this array by its length.
     */
    private static final String[] REFUSALS = {
            "Позывной числится за действующим сотрудником особого отдела ЦК.\n\n" +
            "Личное дело изъято. Фотографии не сохранились.\n" +
            "Товарищи, работавшие с ним, о нём не вспоминают.\n\n" +
            "Выберите другой позывной, товарищ. Так будет спокойнее — всем.",

            "Отказано. Этот позывной внесён в перечень непроизносимых.\n\n" +
            "Последний, кто настаивал, получил новый позывной,\n" +
            "новую биографию и новое место жительства.\n" +
            "Говорят, он доволен. Проверить не удалось.\n\n" +
            "Введите что-нибудь своё.",

            "Позывной принадлежит тайному агенту ЦК.\n\n" +
            "Он существует. Он один. Он уже знает, что вы пытались.\n\n" +
            "Это не угроза, товарищ. Это учёт.",

            "Совпадение с закрытым позывным.\n\n" +
            "Соответствующая запись создана автоматически.\n" +
            "Никаких действий от вас не требуется.\n" +
            "Никаких действий вам и не поможет.\n\n" +
            "Выберите другой позывной."
    };

    /**
     * Only static members, so no instances are created.
     */
    private Ck() {
    }

    // Maps look-alike Latin letters and digits onto Cyrillic and drops everything that is not a letter or digit.
    public static String fold(String raw) {
        if (raw == null) {
            return "";
        }

        // Locale.ROOT keeps lowercasing independent of the device locale; a Turkish default, for
        // example, would turn 'I' into a dotless 'ı' that the switch does not map.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();

        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);

            // Example: "  Mar-1en " trims and lowercases to "mar-1en", then folds to "мариеп",
            // because the hyphen is dropped and '1' becomes 'и'.
            switch (ch) {
                case 'a':
                    ch = 'а';
                    break;
                case 'b':
                    ch = 'в';
                    break;
                case 'c':
                    ch = 'с';
                    break;
                case 'd':
                    ch = 'д';
                    break;
                case 'e':
                    ch = 'е';
                    break;
                case 'f':
                    ch = 'ф';
                    break;
                case 'g':
                    ch = 'г';
                    break;
                case 'h':
                    ch = 'н';
                    break;
                case 'i':
                case 'і':
                case 'ї':
                    ch = 'и';
                    break;
                case 'j':
                    ch = 'ж';
                    break;
                case 'k':
                    ch = 'к';
                    break;
                case 'l':
                    ch = 'л';
                    break;
                case 'm':
                    ch = 'м';
                    break;
                case 'n':
                    ch = 'п';
                    break;
                case 'o':
                    ch = 'о';
                    break;
                case 'p':
                    ch = 'р';
                    break;
                case 'q':
                    ch = 'к';
                    break;
                case 'r':
                    ch = 'р';
                    break;
                case 's':
                    ch = 'с';
                    break;
                case 't':
                    ch = 'т';
                    break;
                case 'u':
                    ch = 'у';
                    break;
                case 'v':
                case 'w':
                    ch = 'в';
                    break;
                case 'x':
                    ch = 'х';
                    break;
                case 'y':
                    ch = 'у';
                    break;
                case 'z':
                    ch = 'з';
                    break;
                case '0':
                    ch = 'о';
                    break;
                case '1':
                // '!' and '|' are remapped here so they survive the letter-or-digit filter below
                // as 'и' instead of being discarded.
                case '!':
                case '|':
                    ch = 'и';
                    break;
                case '3':
                    ch = 'е';
                    break;
                case '4':
                    ch = 'ч';
                    break;
                case '5':
                    ch = 'с';
                    break;
                default:
                    break;
            }

            // Characters without a mapping, such as Cyrillic letters or the digits 2 and 6 to 9,
            // pass through unchanged; spaces and punctuation are dropped.
            if (Character.isLetterOrDigit(ch)) {
                out.append(ch);
            }
        }

        return out.toString();
    }

    public static boolean isReserved(String nick) {
        String folded = fold(nick);

        // A null, blank or punctuation-only nick folds to an empty string and is never reserved.
        if (folded.isEmpty()) {
            return false;
        }

        for (String reserved : RESERVED) {
            // Entries are folded again on every call, so the list can mix alphabets freely.
            String reservedFolded = fold(reserved);

            if (reservedFolded.isEmpty()) {
                continue;
            }

            if (folded.equals(reservedFolded)) {
                return true;
            }

            // Also catch short nicks that only wrap a reserved name in a few extra characters.
            if (folded.length() <= reservedFolded.length() + 4 && folded.contains(reservedFolded)) {
                return true;
            }
        }

        return false;
    }

    public static String reservedTitle() {
        return "ПОЗЫВНОЙ ЗАКРЫТ";
    }

    public static String reservedText() {
        // Math.random is below 1, so the floored index runs from 0 to 3 and always stays within
        // the array.
        int index = (int) (Math.random() * REFUSALS.length);
        return REFUSALS[index];
    }
}
