package com.velsavio.mcuseracquisition;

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
    }
    
    public static final class id
    {
        private id()
        {
            
        }
        public static final int close_webpage_clickable = 0x7F070037;
        public static final int progressBar1 = 0x7F070098;
        public static final int webview_with_webpage = 0x7F0700D1;
    }
    
    public static final class layout
    {
        private layout()
        {
            
        }
        public static final int progress_view = 0x7F090037;
    }
}
