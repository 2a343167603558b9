package com.lanmeria.bible;

class LanmeriaScrollView$1$1 implements Runnable {
    
    final LanmeriaScrollView$1 owner;
    final int x, y;
    
    LanmeriaScrollView$1$1 (LanmeriaScrollView$1 owner, int x, int y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }
    
    @Override
    public void run () {
        
        // Coordinates are those of the first of the two releases.
        owner.scrollView.listener.onTap(x, y, false, owner.scrollView.extendSelection);
        
    }
    
}
