package com.velsavio.mcxaero;

public final class R
{
    private R()
    {
        
    }
    
    public static final class drawable
    {
        private drawable()
        {
            
        }
        public static final int close_webpage_big = 0x7F060056;
        public static final int close_webpage_small = 0x7F060057;
        public static final int rounded_corner = 0x7F0600B2;
    }
    
    public static final class id
    {
        private id()
        {
            
        }
        public static final int close_webpage_clickable = 0x7F070037;
        public static final int edit_text = 0x7F07004E;
        public static final int progressBar1 = 0x7F070098;
        public static final int text_ok_button = 0x7F0700C6;
        public static final int webview_with_webpage = 0x7F0700D1;
    }
    
    public static final class layout
    {
        private layout()
        {
            
        }
        public static final int input_bar = 0x7F090024;
        public static final int progress_view = 0x7F090037;
        public static final int text_bar = 0x7F09003C;
    }
}
