package entity;

public class AdvInfo {
}
