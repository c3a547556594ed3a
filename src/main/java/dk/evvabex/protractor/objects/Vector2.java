/*
 * Mutable two-component float vector for point differences, lengths and scaling. set, add,
 * multiply, negate and setUnitVector change this object in place, while getUnitVector,
 * returnNegative and getPointF return new objects and leave it unchanged.
 */
package dk.evvabex.protractor.objects;

import android.graphics.PointF;

import dk.evvabex.protractor.utils.ProtractorShapeUtil;

public class Vector2 {

    public float x;
    public float y;

    // Create Vector with default values
    public Vector2(){
        this.x = 0;
        this.y = 0;
    }

    /**
     * Fills a temporary PointF through ProtractorShapeUtil.pointSubtract and copies its
     * components.
     */
    public Vector2(PointF p1, PointF p2){
        PointF pointDiff = new PointF();

        ProtractorShapeUtil.pointSubtract(p1,p2,pointDiff);
        this.x = pointDiff.x;
        this.y = pointDiff.y;
    }

    public Vector2(Vector2 v){
        this.x = v.x;
        this.y = v.y;
    }

    public void set(float x, float y){
        this.x = x;
        this.y=y;
    }

    public void set(PointF p1, PointF p2){
        PointF pointDiff = new PointF();

        ProtractorShapeUtil.pointSubtract(p1,p2,pointDiff);
        this.x = pointDiff.x;
        this.y = pointDiff.y;
    }


    public Vector2(PointF p){
        this.x = p.x;
        this.y = p.y;
    }

    public PointF getPointF(){
        // Components are cast to int first, truncating toward zero, so (3.7, -2.9) becomes (3.0,
        // -2.0).
        return new PointF((int)this.x, (int)this.y);
    }

    public Vector2(float x, float y){
        this.x = x;
        this.y = y;
    }

    public float length(){
        // Euclidean length, so (3, 4) gives 5.
        return (float) Math.sqrt(this.x*this.x+this.y*this.y);
    }

    public Vector2 getUnitVector(){
        // A zero vector has length 0, so both components become NaN; setUnitVector behaves the
        // same way.
        return new Vector2(this.x/length(),this.y/length());
    }

    public void setUnitVector(){
        float length = length();
        this.x = this.x/length;
        this.y = this.y/length;
    }

    public void add(Vector2 v){
        this.x += v.x;
        this.y += v.y;
    }

    public void multiply(float times){
        this.x *= times;
        this.y *= times;
    }

    public String toString(){
        return "Vector("+String.valueOf(this.x)+" ; "+String.valueOf(this.y)+")";
    }

    public void negate(){
        x = -x;
        y = -y;
    }

    public Vector2 returnNegative(){
        return new Vector2(-x,-y);
    }

}
