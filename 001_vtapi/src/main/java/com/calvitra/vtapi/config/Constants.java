package com.calvitra.vtapi.config;

import com.calvitra.vtapi.types.dto.WatchWordSettings;
import com.calvitra.vtapi.types.dto.WriterSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Constants {
    /**
     * Long Sentence length in words
     */
    public static final int LONG_SENTENCE_WORD_COUNT = 25;

    /**
     * Very long sentence length in words
     */
    public static final int VERY_LONG_SENTENCE_WORD_COUNT = 30;

    public static final int LONG_WORD_LENGTH = 6;

    public static final int RESTORE_LIMIT = 32;

    public static final String LONG_SENTENCE_WORD_COUNT_AS_STRING = "25";

    public static final String VERY_LONG_SENTENCE_WORD_COUNT_AS_STRING = "30";
    
    // Sources
    public static final String DOCUMENT_SOURCE_NAME = "Document";
    public static final String URL_SOURCE_NAME = "URL";
    public static final String TEXT_SOURCE_NAME = "Text";

    // Priority Queues
    public static final String DOCUMENT_PRIORITY_QUEUE = "documentPriorityQueue";
    public static final String URL_PRIORITY_QUEUE = "urlPriorityQueue";
    public static final String TEXT_PRIORITY_QUEUE = "txtPriorityQueue";

    public static final String CUSTOM_AUTH_HEADER_KEY_NAME = "apiKey";

    public static final String CUSTOM_AUTH_HEADER_ACCOUNT_NAME = "apiAccount";

    public static final String REQUEST_ATTRIBUTE_API_REQUEST = "apiRequest";

    public static final String MDI_CONTEXT = "apiContext";


    // Error codes

    public static final String UNSUPPORTED_DOCUMENT_TYPE = "unsupported_doc_type";

    public static final String SERVER_ERROR = "server_error";

    public static final String NO_CONTENT_CODE = "no_context";

    public static final String NO_CONTENT_MESSAGE = "No content";

    public static final String BLACKLISTED_CODE = "blacklisted";

    public static final String BLACKLISTED_MESSAGE = "%s is blacklisted!";

    public static final String TIMEOUT_CODE = "timeout";

    public static final String TIMEOUT_MESSAGE = "Long running job was timed out";

    // Rules
    public static final String RULE_ADVERB = "VT_ADVERB";

    public static final String RULE_PASSIVE_VOICE = "VT_PASSIVE_VOICE";

    public static final String RULE_HIDDEN_VERB = "VT_HIDDEN_VERB";

    public static final String RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END = "VT_PUNCTUATION_PARAGRAPH_END";

    // Regexes

    public static final String WORD_TOKEN_REGEX = "\\s+|\\u00a0+";
    public static final String WORD_TOKEN_CLEANSE_REGEX = "[\\.,\\?:;\\-]$";
    public static final String NUMBER_REGEX = "^\\d+";

    public static final Pattern NUMBER_PATTERN =
            Pattern.compile(NUMBER_REGEX);

    public static final Pattern WORD_TOKEN_CLEANSE_PATTERN =
            Pattern.compile(WORD_TOKEN_CLEANSE_REGEX);

    public static final Pattern REPEATED_CHAR_SEQUENCE_PATTERN =
            Pattern.compile("(.)\\1{19,}");

    public static final Pattern REPEATED_CHAR_SEQUENCE_PATTERN2 =
            Pattern.compile(".*?(.)(\\1{19,}).*?");

    public static final Pattern SENTENCE_TEXT_PATTERN =
            Pattern.compile("[A-Za-z0-9]+");

    public static final Pattern WORD_BREAK_PATTERN =
            Pattern.compile("\\s+|\\u00a0+");

    public static final Pattern WHITE_SPACE_PATTERN =
            Pattern.compile("^\\t*");

    public static final Pattern FULL_STOP_PATTERN =
            Pattern.compile("\\.$");

    public static final Pattern EMBEDDED_APOSTROPHES_PATTERN =
            Pattern.compile("e$");

    public static final Pattern VOWEL_GROUPS_PATTERN =
            Pattern.compile("[^aeiouy]+");

    public static final Pattern XML_CONTROL_PATTERN =
            Pattern.compile("[\\u0000-\\u001F&&[^\\n\\r\\t]]");

    public static final Pattern UNICODE_SURROGATE_BLOCK_PATTERN =
            Pattern.compile("[\\uD800-\\uDFFF\\uFFFE-\\uFFFF]");

    public static final Pattern WORD_QUOTES_PATTERN =
            Pattern.compile("[\\u2018\\u2019]");

    public static final Pattern WORD_FANCY_QUOTES_PATTERN =
            Pattern.compile("[\\u201C\\u201D]");

    public static final Pattern WORD_DIFFERENCE_SPACES_PATTERN =
            Pattern.compile("\\p{Z}");

    public static final Pattern PDF_NORMALIZE_FIRST_PATTERN =
            Pattern.compile(" (\r\n|\r|\n|\n\r)");

    public static final Pattern PDF_NORMALIZE_SECOND_PATTERN =
            Pattern.compile("(\r\n|\r|\n|\n\r) ");

    public static final Pattern PDF_NORMALIZE_THIRD_PATTERN =
            Pattern.compile("(\\p{Pd})(\r\n|\r|\n|\n\r)");

    public static final Pattern PDF_NORMALIZE_FOURTH_PATTERN =
            Pattern.compile("(\r\n|\r|\n|\n\r)(\\s*?)([\\u2022\\u2219\\u25E6])");

    public static final Pattern PDF_NORMALIZE_FIFTH_PATTERN =
            Pattern.compile("([\\u2022\\u2219\\u25E6])(\\s*?)(\r\n|\r|\n|\n\r)");

    public static final Pattern PDF_NORMALIZE_SIXTH_PATTERN =
            Pattern.compile("\\.(\r\n|\r|\n|\n\r)");

    public static final Pattern PDF_NORMALIZE_SEVENTH_PATTERN =
            Pattern.compile("\n\n");

    public static final Pattern LINE_FEED_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");

    public static final Pattern RULE_PATTERN = Pattern.compile("[\\s_]");

    public static final Pattern CONTROL_CHARACTERS_PATTERN = Pattern.compile("[\\x00-\\x08\\x0A-\\x1F\\x7F]");

    public static final Pattern REF_PATTERN = Pattern.compile(" ?REF _Ref[0-9]+ (\\\\r )?\\\\h ");

    public static final Pattern LINK_PATTERN = Pattern.compile("HYPERLINK \\\\l \"_Toc[0-9]+\" ");

    public static final Pattern PAGE_PATTERN = Pattern.compile(" ?PAGEREF _Toc[0-9]+ (\\\\r )?\\\\h");

    public static final Pattern TOC_PATTERN = Pattern.compile("TOC .* \\\\z");

    public static final Pattern CREATE_PATTERN_1 = Pattern.compile("[\\d\\.-]*");

    public static final Pattern CREATE_PATTERN_2 = Pattern.compile("\\W.*");

    public static final Pattern CREATE_PATTERN_3 = Pattern.compile(".*\\W");

    public static final Pattern URL_PATTERN = Pattern.compile("((https?|ftp|file):\\/\\/)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()!@:%_\\+.~#?&\\/=]*)");

    // Spelling disabled
    public static final String VT_RULE_SPELLING_ID = "VT_SPELLING";

    public static final String VT_RULE_SPELLING_DESCRIPTION = "Examplesoft disable spelling rule";

    public static final Set<String> WORDS_TO_IGNORE_FOR_ADVERB_CHECKING =  Set.of(
            "actually",
            "additionally",
            "allegedly",
            "ally",
            "alternatively",
            "anomaly",
            "apply",
            "approximately",
            "ashely",
            "ashly",
            "assembly",
            "awfully",
            "baily",
            "belly",
            "bely",
            "billy",
            "bradly",
            "bristly",
            "bubbly",
            "bully",
            "burly",
            "butterfly",
            "carly",
            "charly",
            "chilly",
            "comely",
            "completely",
            "comply",
            "consequently",
            "costly",
            "courtly",
            "crinkly",
            "crumbly",
            "cuddly",
            "curly",
            "currently",
            "daily",
            "dastardly",
            "deadly",
            "deathly",
            "definitely",
            "dilly",
            "disorderly",
            "doily",
            "dolly",
            "dragonfly",
            "early",
            "elderly",
            "elly",
            "emily",
            "especially",
            "exactly",
            "exclusively",
            "family",
            "finally",
            "firefly",
            "folly",
            "friendly",
            "frilly",
            "gadfly",
            "gangly",
            "generally",
            "ghastly",
            "giggly",
            "globally",
            "goodly",
            "gravelly",
            "grisly",
            "gully",
            "haily",
            "hally",
            "harly",
            "hardly",
            "heavenly",
            "hillbilly",
            "hilly",
            "holly",
            "holy",
            "homely",
            "homily",
            "horsefly",
            "hourly",
            "immediately",
            "instinctively",
            "imply",
            "italy",
            "jelly",
            "jiggly",
            "jilly",
            "jolly",
            "july",
            "karly",
            "kelly",
            "kindly",
            "lately",
            "likely",
            "lilly",
            "lily",
            "lively",
            "lolly",
            "lonely",
            "lovely",
            "lowly",
            "luckily",
            "mealy",
            "measly",
            "melancholy",
            "mentally",
            "molly",
            "monopoly",
            "monthly",
            "multiply",
            "nightly",
            "oily",
            "only",
            "orderly",
            "panoply",
            "particularly",
            "partly",
            "paully",
            "pearly",
            "pebbly",
            "polly",
            "potbelly",
            "presumably",
            "previously",
            "pualy",
            "quarterly",
            "rally",
            "rarely",
            "recently",
            "rely",
            "reply",
            "reportedly",
            "roughly",
            "sally",
            "scaly",
            "shapely",
            "shelly",
            "shirly",
            "shortly",
            "sickly",
            "silly",
            "sly",
            "smelly",
            "sparkly",
            "spindly",
            "spritely",
            "squiggly",
            "stately",
            "steely",
            "supply",
            "surly",
            "tally",
            "timely",
            "trolly",
            "ugly",
            "underbelly",
            "unfortunately",
            "unholy",
            "unlikely",
            "usually",
            "waverly",
            "weekly",
            "wholly",
            "willy",
            "wily",
            "wobbly",
            "wooly",
            "worldly",
            "wrinkly",
            "yearly"
    );

    public static final Pattern WEBSITE_SCHEME_PATTERN = Pattern.compile("^https?://.*", Pattern.CASE_INSENSITIVE);

    public static final Map<String, List<String>> LANGUAGE_RULES = Map.ofEntries(
            Map.entry("EN", Arrays.asList(
                    "passive-voice.xml",
                    "hidden-verb.xml",
                    "adverb.xml")
            ),
            Map.entry("FR", List.of(
                    "passive-voice.xml")
            )
    );

    // Rules that are disabled for the web app
    public static final List<String> WEB_DISABLED_RULES = List.of(
            "VT_PUNCTUATION_PARAGRAPH_END"
    );

    /** Supported languages */
    protected static final String[] SUPPORTED_LANGUAGES = { "EN", "FR", "ES", "DE" };

    /** Patterns for syllables */
    private static final Pattern[] SUBTRACT_SYLLABLES = {
            Pattern.compile("cial"),
            Pattern.compile("tia"),
            Pattern.compile("cius"),
            Pattern.compile("cious"),
            Pattern.compile("giu"),
            Pattern.compile("ion"),
            Pattern.compile("iou"),
            Pattern.compile("sia$"),
            Pattern.compile(".ely$"),
            Pattern.compile("vement$"),
            Pattern.compile("gement$"),
            Pattern.compile("zement$"),
            Pattern.compile("sement$"),
            Pattern.compile("tement$"),
            Pattern.compile("(?<!^)cement$")
    };

    private static final Pattern[] ADD_SYLLABLES = {
            Pattern.compile("ia"),
            Pattern.compile("riet"),
            Pattern.compile("dien"),
            Pattern.compile("iu"),
            Pattern.compile("io"),
            Pattern.compile("ii"),
            Pattern.compile("[aeiouym]bl$"),
            Pattern.compile("[aeiou]{3}"),
            Pattern.compile("^mc"),
            Pattern.compile("ism$"),
            Pattern.compile("([^aeiouy])\\1l$"),
            Pattern.compile("[^l]lien"),
            Pattern.compile("^coa[dglx]."),
            Pattern.compile("[^gq]ua[^auieo]"),
            Pattern.compile("dnt$")
    };

    /** These rules will be disabled */
    private static final List<String> DISABLED_RULES = Arrays.asList(
            "PUNCTUATION_PARAGRAPH_END",
            "ENGLISH_WORD_REPEAT_BEGINNING_RULE",
            "WHITESPACE_RULE",
            "COMMA_PARENTHESIS_WHITESPACE",
            "DASH_RULE",
            "COPYRIGHT",
            "FILE_EXTENSIONS_CASE",
            "above-mentioned-above-mentioned",
            "EN_COMPOUNDS",
            "EN_SPLIT_WORDS_HYPHEN",
            "COMMA_PERIOD_CONFUSION",
            "UPPERCASE_SENTENCE_START",
            "EN_UNPAIRED_BRACKETS",
            "EN_UNPAIRED_QUOTES",
            "EN_QUOTES",
            "VT_PUNCTUATION_PARAGRAPH_END"
    );

    private static final List<String> PDF_DISABLED_RULES = List.of(
            "VT_PUNCTUATION_PARAGRAPH_END"
    );

    private static final List<String> RTF_DISABLED_RULES = List.of(
            "VT_PUNCTUATION_PARAGRAPH_END"
    );

    private static final List<String> DOC_DISABLED_RULES = List.of(
            "VT_PUNCTUATION_PARAGRAPH_END"
    );

    private static final List<String> DOCX_DISABLED_RULES = List.of(
            "VT_PUNCTUATION_PARAGRAPH_END"
    );

    private static final Map<String, List<String>> FORMAT_DISABLED_RULES = Map.ofEntries(
            Map.entry("pdf", PDF_DISABLED_RULES),
            Map.entry("docx", DOCX_DISABLED_RULES),
            Map.entry("rtf", RTF_DISABLED_RULES),
            Map.entry("doc", DOC_DISABLED_RULES)
    );

    /** These categories will be disabled */
    private static final List<String> DISABLED_CATEGORIES = Arrays.asList(
            "CREATIVE_WRITING",
            "PLAIN_ENGLISH",
            "REDUNDANCY",
            "STYLE",
            "WIKIPEDIA",
            "TEXT_ANALYSIS"
    );

    private static Constants instance = null;

    private Constants() {}

    public static synchronized Constants getInstance() {
        if (instance == null)
            instance = new Constants();
        return instance;
    }

    public static String[] getSupportedLanguages() {
        return SUPPORTED_LANGUAGES;
    }

    public Pattern[] getSubtractSyllables() {
        return SUBTRACT_SYLLABLES;
    }

    public Pattern[] getAddSyllables() {
        return ADD_SYLLABLES;
    }

    public List<String> getDisabledRules() {
        return DISABLED_RULES;
    }

    public List<String> getDisabledCategories() {
        return DISABLED_CATEGORIES;
    }

    public Map<String, List<String>> getFormatDisabledRules() {
        return FORMAT_DISABLED_RULES;
    }

    public WriterSettings getDefaultWriterSettings() {
        return WriterSettings.builder()
                        .longSentenceWordCount(LONG_SENTENCE_WORD_COUNT)
                        .veryLongSentenceWordCount(VERY_LONG_SENTENCE_WORD_COUNT)
                        .watchwordList(WatchWordSettings.builder()
                        .entries(new ArrayList<>()).build())
                        .readabilityWhiteList(List.of())
                        .build();
    }
}
