package dk.evvabex.protractor.handlers;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import dk.evvabex.protractor.activities.ProtractorActivity;
import dk.evvabex.protractor.objects.Points.PointG;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.SessionProvider;
import dk.evvabex.protractor.surfaces.ProtractorSurface;
import dk.evvabex.protractor.utils.ModeUtil;
import dk.evvabex.protractor.utils.ProtractorShapeUtil;

/**
 * Handles every thing that has to do with interacting with project points by touch.
 * This code might need a re-code because of all the confusion around it
 */
public class TouchHandler implements View.OnTouchListener {

    /**
     * TouchHandler has two modes. In point-selection mode a tap links points into a shape.
     * Otherwise a drag moves the touched point.
     */
    public static final String TAG = "touch_handler";

    PointF touchPoint = new PointF();


    SessionProvider sessionProvider;
    PointG selectedPoint;
    ProtractorActivity protractorActivity;

    PointF touchDownPoint = new PointF();
    PointF touchDownPos = new PointF();
    PointF pointDif = new PointF();


    /**
     * Get the point that the user has touched. The closest selectable point within pointRad of the touch is chosen.
     *
     * @param sp         the sesionprovider
     * @param touchPoint the point where the user has touched
     * @return a PointG object that is close enoug or null if nothing found
     */
    public static PointG getPoint(SessionProvider sp, PointF touchPoint) {
        Project project = null;
        PointG selectedPoint = null;
        if (sp.getProject() != null) {
            project = sp.getProject();

            float distance;
            // The search starts at pointRad, so a point is picked only if it lies strictly inside
            // that radius. Among the points in range, the nearest one wins.
            float minDis = sp.pointRad;


            // Which points count as selectable is decided by the current modeUtil.
            PointG[] points = project.getSelectablePointsArray(sp.modeUtil);

            for (PointG point : points) {
                Log.i("p", point.x + " " + point.y + " nrs" + points.length);
                distance = ProtractorShapeUtil.pointDist(point, touchPoint);
                Log.i("dis", distance + " " + minDis);
                if (distance < sp.pointRad) {
                    if (distance < minDis) {
                        minDis = distance;
                        selectedPoint = point;
                    }
                }
            }
        }
        Log.d(TAG, "getPoint() returned: " + selectedPoint);
        return selectedPoint;
    }

    public TouchHandler(SessionProvider sp, ProtractorActivity protractorActivity, ProtractorSurface protractorSurface) {
        this.sessionProvider = sp;
        this.protractorActivity = protractorActivity;
        // Registers itself as the surface's touch listener, so every touch event on the surface
        // ends up in onTouch.
        protractorSurface.setOnTouchListener(this);
    }

    public void handleTouch(MotionEvent motionEvent) {
        // todo make a callback for actions

        touchPoint.set(motionEvent.getX(), motionEvent.getY());


        // This branch runs on every event type, not only on ACTION_DOWN. Both outcomes switch back
        // to shapes mode and clear the selection.
        if (sessionProvider.modeUtil.getFeature(ModeUtil.MODE_SELECT_POINTS)) {
            // select mode for adding points to shape
            PointG tappedPoint = getPoint(sessionProvider, touchPoint);
            if (tappedPoint == null) {
                // no point selected
                sessionProvider.modeUtil.modeShapes();

            } else {
                //a point is selected
                Log.d(TAG, "onTouch() returned: " + tappedPoint);
                if (tappedPoint.getParent() instanceof ProtractorShape) {
                    // the selected point has a shape
                    ProtractorShape tappedShape = (ProtractorShape) tappedPoint.getParent();
                    Log.d(TAG, "onTouch() returned: " + tappedShape);
                    // If the tapped point is next to the currently selected point in either
                    // direction, a point is inserted into the shape between them. The index passed
                    // to addPoint differs with the direction.
                    if (tappedShape.getNextPoint(tappedPoint).equals(sessionProvider.getProject().selectedPoint)) {
                        // add the currently selectedPoint before the seleced point in the points list
                        tappedShape.addPoint(tappedShape.nextPoint(tappedShape.getPointInt(tappedPoint)));


                    } else if (tappedShape.getPrevPoint(tappedPoint).equals(sessionProvider.getProject().selectedPoint)) {
                        // add the currently selectedPoint after the seleced point in the points list
                        tappedShape.addPoint(tappedShape.getPointInt(tappedPoint));


                    }
                }
                protractorActivity.adHandler.adAction(1);
                sessionProvider.modeUtil.modeShapes();
            }
            // Clearing the selection here means the next drag has to start with a fresh
            // ACTION_DOWN.
            sessionProvider.getProject().selectedPoint = null;
            selectedPoint = null;

        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // find point
                    /**
                     * touchDown may trigger both a point selection and a view expand. when zoom view is expanded new points cant be selected
                     */

                    sessionProvider.zoomView.inZoomView = (sessionProvider.zoomView.zoomViewRect.contains((int) touchPoint.x, (int) touchPoint.y)) && selectedPoint != null;
                    // While the finger is inside the zoom view and a point is already held, the
                    // held point is kept, so the zoom view can fine-tune it instead of picking
                    // another.
                    if (!sessionProvider.zoomView.inZoomView) {
                        selectedPoint = getPoint(sessionProvider, touchPoint);
                    }

                    sessionProvider.getProject().selectedPoint = selectedPoint;
                    if (selectedPoint != null) {
                        touchDownPos.set(selectedPoint);
                    }
                    // The finger position and the point's position at touch-down are both stored.
                    // Moves are applied as offsets from them, so the point never jumps to the
                    // finger.
                    touchDownPoint.set(motionEvent.getX(), motionEvent.getY());

                    // falls through to the move handling

                case MotionEvent.ACTION_MOVE:
                    if (selectedPoint != null) {
                        if (sessionProvider.zoomView.inZoomView) {
                            // Inside the zoom view, finger movement is divided by zoomSensitivity
                            // and reversed. For example, a 20 px drag with sensitivity 4 moves the
                            // point 5 px the other way.
                            pointDif = ProtractorShapeUtil.pointDivided(ProtractorShapeUtil.pointSubtract(touchPoint, touchDownPoint), sessionProvider.zoomView.zoomSensitivity);
                            pointDif.negate();
                        } else {

                            sessionProvider.zoomView.checkOverlap(selectedPoint, sessionProvider.modeUtil);

                            pointDif.set(touchPoint.x - touchDownPoint.x, touchPoint.y - touchDownPoint.y);

                        }
                        // The new position is always the touch-down position plus the offset, so
                        // rounding errors do not build up between move events.
                        selectedPoint.setAndUpdate(touchDownPos.x + pointDif.x, touchDownPos.y + pointDif.y);

                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (selectedPoint != null) {
                        sessionProvider.zoomView.checkOverlap(selectedPoint, sessionProvider.modeUtil);

                    }
                    break;
            }
        }

        // Only DOWN and UP refresh the UI. UP also marks the thumbnail stale, because a point may
        // have moved.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            sessionProvider.modeUtil.updateUi();
        } else if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
            sessionProvider.modeUtil.updateUi();
            sessionProvider.getProject().thumbnailUpToDate = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        touchPoint.x = motionEvent.getX();
        touchPoint.y = motionEvent.getY();


        handleTouch(motionEvent);


        // The project is saved once per gesture, when the finger lifts, rather than on every move.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {            // if finger is lifted

            protractorActivity.save();

        }
        // Forces a redraw after every touch event.
        sessionProvider.isDrawn = false;


        // Returning true consumes the event so the following MOVE and UP events keep arriving.
        return true;
    }

}
