package ab; public class Run {}
