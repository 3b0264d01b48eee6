package ab; public class Ab { pl.Util util; }
