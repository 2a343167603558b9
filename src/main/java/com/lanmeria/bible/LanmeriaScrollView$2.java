package com.lanmeria.bible;

class LanmeriaScrollView$2 implements Runnable {
    
    final LanmeriaScrollView scrollView;
    
    LanmeriaScrollView$2 (LanmeriaScrollView view) {
        this.scrollView = view;
    }
    
    /**
     * Polls every 100 ms; scrolling counts as settled when scrollY is the same on two polls in a
     * row.
     */
    @Override
    public void run () {
        if (scrollView.settling) {
            if (scrollView.lastScrollY == scrollView.getScrollY()) {
                scrollView.finishSettling();
            } else {
                scrollView.lastScrollY = scrollView.getScrollY();
                scrollView.postDelayed(scrollView.settleCheck, 100);
            }
        } else {
            scrollView.settling = true;
            // First run records the start and only schedules a check.
            scrollView.lastScrollY = scrollView.startScrollY = scrollView.getScrollY();
            scrollView.postDelayed(scrollView.settleCheck, 100);
        }
    }
    
}
