//镜头: 以角色为中心, 不出地图; bounds为可见的世界范围
public final class Camera
{
    public static short[] bounds = new short[4];
    private static int x;
    private static int y;

    public static int getX()
    {
        return x;
    }

    public static int getY()
    {
        return y;
    }

    public static void follow(Actor target)
    {
        // The view is 240 by 320, with the target 120 pixels from the left and 170 from the top.
        // It is clamped to the map, and to 0 when the map is smaller than the view.
        x = Math.max(0, Math.min(target.attrs[8] - 120, Map.width() - 240));
        y = Math.max(0, Math.min(target.attrs[9] - 170, Map.height() - 320));
        bounds[0] = (short)x;
        bounds[1] = (short)y;
        bounds[2] = (short)(x + 240);
        bounds[3] = (short)(y + 320);
    }
}
