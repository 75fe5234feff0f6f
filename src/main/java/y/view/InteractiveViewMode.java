/*
 * Lets a calling thread block until the user clicks in the view, either anywhere or on a node. The
 * caller sets the state and waits on this object's monitor. A left-button release near the last
 * press resets the state to idle and wakes that caller.
 */
package y.view;

import y.base.Node;

public
class InteractiveViewMode extends ViewMode {
    double pressX;
    double pressY;
    Node clickedNode;
    boolean clickArmed;
    private static final int STATE_NODE_QUERY = 0;
    private static final int STATE_WAIT_CLICK = 1;
    private static final int STATE_IDLE = 2;
    private int state= STATE_IDLE;

    public void mousePressedLeft(double x, double y) {
        pressX = x;
        pressY = y;
    }

    /**
     * A release counts as a click when it lies within 2 units of the press; for example, press
     * (0,0) and release (1,1) gives about 1.41.
     */
    private boolean isNearPress(double x, double y){
        double dx = pressX - x;
        double dy = pressY - y;
        double dxSq = dx * dx;
        double dySq = dy * dy;
        return ((dxSq + dySq) <= 0) ||
            Math.sqrt(dxSq + dySq) < 2;
    }

    private synchronized void finishWait(){
        try{
        state = STATE_IDLE;
        notifyAll();
        } catch (Exception e){
            e.printStackTrace(System.err);
        }
    }
    
    public synchronized void mouseReleasedLeft(double x, double y) {
        if(!isNearPress(x,y))
            return;

        switch(state){
            case STATE_NODE_QUERY:
                // Only a hit on a node ends the query; a release on empty space keeps the caller
                // waiting.
                clickedNode = new HitInfo(view, x, y, true,
                        HitInfo.NODE).getHitNode();
                if(clickedNode != null)
                    finishWait();
                break;
            case STATE_IDLE:
                break;
            case STATE_WAIT_CLICK:
                finishWait();
                break;
        }
    }


    public synchronized Node getClickedNode(){
        state = STATE_NODE_QUERY;
        while(state != STATE_IDLE){
            try{
                wait();
            } catch (Exception e){
                System.out.println("bummer! getClickedNode. " + e);
            }
        }
        // This is the node set by the release that ended the wait.
        return clickedNode;
    }


    public synchronized void waitForClick(){
        state = STATE_WAIT_CLICK;
        while(state != STATE_IDLE){
            try{       
                wait();
            } catch (Exception e){
                e.printStackTrace(System.err);
            }
        }
    }


} /* InteractiveViewMode */
