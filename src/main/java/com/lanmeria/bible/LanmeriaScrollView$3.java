package com.lanmeria.bible;

class LanmeriaScrollView$3 implements Runnable {
    
    final LanmeriaScrollView scrollView;
    
    LanmeriaScrollView$3 (LanmeriaScrollView scrollView) {
        this.scrollView = scrollView;
    }
    
    @Override
    public void run () {
        // Next step; autoScrollStep decides whether to schedule another.
        scrollView.autoScrollStep();
    }
    
}
