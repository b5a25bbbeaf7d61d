package net.obretro.api;

public final class R {
    public static final class string {
        public static final int base_url = 2131362032;
    }
    public static final class dimen {
        public static final int padding = 2131427625;
        public static final int padding_double = 2131427626;
        public static final int padding_double_and_half = 2131427627;
        public static final int padding_half = 2131427628;
        public static final int padding_one_and_half = 2131427629;
        public static final int padding_quarter = 2131427630;
        public static final int padding_triple = 2131427631;
        public static final int text_size_body = 2131427642;
        public static final int text_size_caption = 2131427643;
        public static final int text_size_display_1 = 2131427644;
        public static final int text_size_display_2 = 2131427645;
        public static final int text_size_display_3 = 2131427646;
        public static final int text_size_display_4 = 2131427647;
        public static final int text_size_headline = 2131427648;
        public static final int text_size_subhead = 2131427649;
        public static final int text_size_title = 2131427650;
    }
    public static final class color {
        public static final int accent = 2131820548;
        public static final int black_01 = 2131820561;
        public static final int black_100 = 2131820562;
        public static final int black_25 = 2131820563;
        public static final int black_40 = 2131820564;
        public static final int black_50 = 2131820565;
        public static final int black_50_opaque = 2131820566;
        public static final int black_54 = 2131820567;
        public static final int black_65 = 2131820568;
        public static final int black_70 = 2131820569;
        public static final int black_87 = 2131820570;
        public static final int white_10 = 2131820696;
        public static final int white_100 = 2131820697;
        public static final int white_15 = 2131820698;
        public static final int white_20 = 2131820699;
        public static final int white_25 = 2131820700;
        public static final int white_30 = 2131820701;
        public static final int white_40 = 2131820702;
        public static final int white_50 = 2131820703;
        public static final int white_54 = 2131820704;
        public static final int white_60 = 2131820705;
        public static final int white_65 = 2131820706;
        public static final int white_70 = 2131820707;
        public static final int white_80 = 2131820708;
    }
}
